/*
 * Serves one LDAP client over its socket, mostly as a receiver of directory changes. run reads
 * each BER-framed LDAPMessage, records its message id and response tag, and dispatches on the
 * operation tag. Bind sets the connection state; add, modify, modify-DN and delete are accepted
 * only when bound, are turned into a QDirRep and are broadcast as a QDirEvent through the
 * dispatcher. Search, compare and unknown requests get a bare result and no data. Replies come
 * from SendResult and SendSASLResult, which read the curMsgId and resTag that run sets for the
 * current message.
 */
package com.sun.ba.ldap;

import com.sun.ba.agent.Main;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.events.QDirEvent;
import com.sun.ba.events.internal.QEventDispatcher;
import com.sun.jaw.reference.common.ObjectName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/* 

An LDAP connexion
	
*/

public class QDirCnx implements QDirCst, QConstants, Runnable {

  private String dn;
  private int authtype;
  private int authMethod;
  private int version;
  /**
   * Holds CONN_NOT_BOUND, CONN_BIND_INPROGRESS between SASL steps, or CONN_BOUND; only CONN_BOUND
   * allows write operations.
   */
  private int is_binded;
  private InetAddress addr;
  private int port;
  private Ber cber;
  /**
   * The challenge sent by the last SendSASLResult; the next SASL bind response is checked against
   * its hash.
   */
  private String cred;
  private Byte[] challenge;
  private java.io.BufferedInputStream inStream;
  private java.io.BufferedOutputStream outStream;
  private Socket sock;
  /**
   * Set by each bind from its version field and passed to every string parse and encode after
   * that.
   */
  private boolean ldapv3;
  private int curMsgId;
  /**
   * Computed in run from the request tag before any handler can reply.
   */
  private int resTag; // tag of the response to the current request
  public static final boolean caseIgnore = true;
  public static final int CONN_NOT_BOUND = 0;
  public static final int CONN_BIND_INPROGRESS = 2;
  public static final int CONN_BOUND = 1;
  // the longest LDAP message taken; entries may carry binary attributes (photos, certificates)
  private static final int MAX_MESSAGE_LEN = 4 * 1024 * 1024;
  /**
   * Looked up with lowercased attribute ids, so any keys must be lowercase to match.
   */
  private Hashtable binaryAttributes;

  private QEventDispatcher dispatcher;
  private QDir qdirBean;
  private ObjectName name;




    /**
     * Leading the new Connexion with its sock
     *
     */
    public QDirCnx(Socket sock, QEventDispatcher dispatcher, 
                   QDir qdirBean, ObjectName name) {
	// If the streams cannot be obtained, the failure is only logged and the streams stay null.
	this.sock = sock;
        this.dispatcher = dispatcher;
        this.qdirBean = qdirBean;
        this.name = name;

	addr = sock.getInetAddress();
	port = sock.getPort();

	QDebug.println(134217728, "QDir: Connected to: "+addr+":"+port+
            "=================================");

	try {

	    inStream  = new BufferedInputStream( sock.getInputStream() );
	    outStream = new BufferedOutputStream( sock.getOutputStream() );

	} catch (Exception excp) {
	    QDebug.printException(excp);
	}
    }




  

  /**
   * Parses the BindRequest body in order: version, name, then the authentication choice. Parse
   * errors are logged and the connection state is left as it was.
   */
  public void ProcessBind(Ber cber) throws Exception {
  
    try {    
      
          // First Parse the Version
          int ver = cber.parseInt();
          QDebug.println(134217728, "QDir: Version "+ver);
          if (ver == 3) ldapv3 = true;
          else ldapv3 = false;      
      
          // Now Parse the DN
          String bindDn = cber.parseString(ldapv3);
          QDebug.println(134217728, "QDir: DN "+bindDn);

          // Now, Get The method
          boolean simpleBind;
          // Peeks without consuming: tag 0xa3 marks SASL credentials, and any other tag is read as
          // a simple password with tag 0x80.
          int authType = cber.peekByte();
          if (authType == 0xa3) simpleBind = false;
          else simpleBind = true;
  
          if(!simpleBind) {
              cber.parseSeq(null); // parseSeqBuffer - discard tag+length
              QDebug.println(134217728, "QDir: SASL Bind ");

              // parse mechanism
              String mechanism = cber.parseString(ldapv3);
              QDebug.println(134217728, "QDir: Mechanism " + mechanism);

              // Remaining bytes mean the client sent a response to an earlier challenge; no bytes
              // means it is asking for one.
              if(cber.bytesLeft() > 0) {
                  String responseValue = cber.parseString(ldapv3);
                  // compare respValue with hashed credentials
                  // no challenge sent yet, or a short response: refused below
                  String hashedCredential = (cred == null) ? null :
                                 Main.hashSASL(cred.getBytes());
                  byte resp[] = new byte[32];
                  byte given[] = responseValue.getBytes();
                  // The text after the first space, or all of it when there is no space, is copied
                  // into a zero-filled 32-byte array. Example: "user " followed by 32 characters
                  // gives from = 5 and compares those 32 characters with the hash.
                  int from = responseValue.indexOf(' ') + 1;
                  System.arraycopy(given, from, resp, 0, Math.min(32, given.length - from));
                  String respValue = new String(resp);
                  if((hashedCredential != null) && 
                     (hashedCredential.equals(respValue))) {
                      SendResult(0);
                      is_binded = CONN_BOUND;
                      QDebug.println(134217728, "QDir: Binded");
                  }
                  else {
                     QDebug.println(134217728, "QDir: Wrong Credentials");
                     // Code 49 is LDAP invalidCredentials, and the state drops to not bound.
                     SendResult(49);
                     is_binded = CONN_NOT_BOUND;
                     QDebug.printf("LDAP Bind from {0} refused, invalid credentials\n", addr.toString());
                  }
              }
              else {
                  // The first SASL step is allowed only from CONN_NOT_BOUND; from any other state
                  // the reply is code 2, protocolError, and the state is kept.
                  if(is_binded == CONN_NOT_BOUND) {
                      QDebug.println(134217728, "QDir: SASL Binding in progress");
                      SendSASLResult();
                      is_binded = CONN_BIND_INPROGRESS;
                  }
                  else {
                     QDebug.println(134217728, "QDir: Invalid sequence");
                     SendResult(2);
                     QDebug.printf("LDAP Bind from {0} refused, invalid sequence\n", addr.toString());
                  }
              }
              return;
          } else {
              QDebug.println(134217728, "QDir: Simple Bind ");
              // Only the password is passed to Main.checkSimpleAuth; the bind DN is logged and not
              // checked.
              String simplePasswd = new String(cber.parseOctetString(0x80, null));
              QDebug.println(134217728, "QDir: Received Credential");
              // check the received password
              if(Main.checkSimpleAuth(simplePasswd)) {
                  is_binded = CONN_BOUND;
                  SendResult(0);
                  QDebug.println(134217728, "QDir: Binded");
              }
              else {
                  is_binded = CONN_NOT_BOUND;
                  QDebug.println(134217728, "QDir: Wrong Credentials");
                  SendResult(49);
                  QDebug.printf("LDAP Bind from {0} refused, invalid credentials\n", 
                                addr.toString());
              }
          }
         
      } catch (Exception e) {
	  QDebug.printException(e);
      }
  }




  /**
   * Reads the DN, then one sequence per change (operation enumeration plus attribute) into QDirMod
   * entries. If parsing throws, no result is sent, and run's handler logs the exception.
   */
  public void ProcessModify(Ber cber) throws Exception {

	  Vector mods = new Vector();
	  QDirRep sendDirRep = null;
	  try {

	      // Get The DN
	      String DN = cber.parseString(ldapv3);

	      QDebug.println(134217728, "QDir: Modifying Entry : "+DN);

	      // get the sequence of modify
	      cber.parseSeq(null); 
	      while (cber.bytesLeft()>0) {
		  cber.parseSeq(null);
		  int opcode = cber.parseEnumeration();
		  Attribute attr = parseAttribute(cber);
		  mods.addElement(new QDirMod(opcode,attr));
	      }

	      // make the modification
	      sendDirRep = new QDirRep();
	      // The event goes out before the client is answered, and sendDirEvent swallows dispatch
	      // failures, so the reply is still success.
	      sendDirRep.ModEntry(DN,mods);

	      // broadcast
	      QDebug.println(134217728, "QDir: Sending event :\n");
	      QDebug.println(134217728, sendDirRep.toString());
	      sendDirEvent(sendDirRep);

	      // notify modification succeed
	      SendResult(0);

	  } finally {
	      sendDirRep = null;
	      mods = null;
          }
  }


  public void ProcessDelete(Ber cber) throws Exception {

	  QDirRep sendDirRep = null;
	  try {

	      //get DN
	      String DN =  new String(cber.parseOctetString(0x4a,null));
	      QDebug.println(134217728, "QDir: DN :"+DN);

	      // make the modification
	      sendDirRep = new QDirRep();
	      sendDirRep.DelEntry(DN);

	      // broadcast
	      QDebug.println(134217728, "QDir: Sending event :\n");
	      QDebug.println(134217728,sendDirRep.toString());
	      sendDirEvent(sendDirRep);

	      // notify modification succeed
	      SendResult(0);
	  } finally {
	      sendDirRep = null;
	  }
  }

  /**
   * Builds the entry with case-ignoring attribute ids, then records it with AddEntry, broadcasts
   * it and replies success.
   */
  public void ProcessAdd(Ber cber) throws Exception {

	  Attributes entry = new BasicAttributes(true);
	  QDirRep sendDirRep = null;
	  try {

	      // Get The DN
	      String DN = cber.parseString(ldapv3);
	      QDebug.println(134217728, "QDir: Entry DN "+DN);

	      // create the record
	      sendDirRep = new QDirRep();

	      cber.parseSeq(null); 
	      while (cber.bytesLeft()>0) {
		  Attribute newAttr = parseAttribute(cber);
		  // An attribute id seen twice is merged. Example: "cn: a" then "CN: b" leaves cn holding
		  // b then a, because the old values are appended to the new attribute and it is put back.
		  Attribute oldAttr = entry.put(newAttr);
		  if (oldAttr != null) {
                      for(Enumeration vals = oldAttr.getAll(); 
                          vals.hasMoreElements(); ) {
                          newAttr.add(vals.nextElement());
                      } 
                      entry.put(newAttr);
                  }
	      }

	      // make the modification
	      sendDirRep.AddEntry(DN, entry);

	      // broadcast
	      QDebug.println(134217728, "QDir: Sending event :\n");
	      QDebug.println(134217728, sendDirRep.toString());
	      sendDirEvent(sendDirRep);

	      // notify modification succeed
	      SendResult(0);
	  } finally {
	      sendDirRep = null;
	      entry = null;
	  }
  }


  public void ProcessModDN(Ber cber) throws Exception {

	  QDirRep sendDirRep = null;
	  try {

	      // get old DN, new DN, superior
	      String DN = cber.parseString(ldapv3);
	      QDebug.println(134217728, "QDir: Old DN "+DN);
	      String newDN = cber.parseString(ldapv3);
	      QDebug.println(134217728, "QDir: New DN "+newDN);
	      // The boolean must still be consumed to reach the optional newSuperior, which is logged
	      // but not passed to ModDN.
	      cber.parseBoolean(); // deleteOldRDN, not used
	      if (cber.bytesLeft() > 0) {
		  String supDN = new String(cber.parseOctetString(0x80, null));
		  QDebug.println(134217728, "QDir: New SupDN "+supDN);
	      }

	      // make the modification
	      sendDirRep = new QDirRep();
	      sendDirRep.ModDN(DN,newDN);

	      // broadcast
	      QDebug.println(134217728, "QDir: Sending event :\n");
	      QDebug.println(134217728, sendDirRep.toString());
	      sendDirEvent(sendDirRep);

	      // notify modification succeed
	      SendResult(0);

	  } finally {
	      sendDirRep = null;
	  }
  }

  /**
   * Reads the fixed SearchRequest fields, dumps the rest (filter and attribute list) and replies
   * with SearchResultDone, tag 0x65, code 0 and no entries.
   */
  public void ProcessSearch(Ber cber) throws Exception {

	  int scope;
	  int deref;
	  int sizeLimit;
	  int timeLimit;

	  String baseDN = cber.parseString(ldapv3);
	  QDebug.println(134217728, "QDir: Base DN "+baseDN);

	  scope = cber.parseEnumeration();
	  QDebug.println(134217728, "QDir: Scope "+scope);

	  deref = cber.parseEnumeration();
	  QDebug.println(134217728, "QDir: derefAlias "+deref);
	  sizeLimit = cber.parseInt();
	  QDebug.println(134217728, "QDir: sizeLimit "+sizeLimit);

	  timeLimit = cber.parseInt();
	  QDebug.println(134217728, "QDir: timeLimit "+timeLimit);

	  boolean attrsOnly = cber.parseBoolean();
	  QDebug.println(134217728, "QDir: typesOnly "+attrsOnly);

	  cber.dumpBER();

	  // Send back a success result without any entry
	  SendResult(0);
  }


  void sendDirEvent(QDirRep sendDirRep) {

      try {
          // The event source is the QDir bean, and the event is published under this connection's
          // ObjectName.
          dispatcher.handleEvent(new QDirEvent(qdirBean, sendDirRep), name);
      } catch (Exception ex) {
          QDebug.printException(ex); 
      } finally {
          sendDirRep = null;
      }
  }




  // SendResult sends result to the client for operation status

  public void SendResult(int errorCode) throws Exception {

      // Encodes LDAPMessage { msgId, [resTag] { resultCode, matchedDN, diagnosticMessage } } with
      // both strings empty. Write errors are ignored, so a closed stream shows up on the next read
      // in run.
      Ber ber = new Ber(1024);
      ber.init();
      try {
          ber.beginSeq(0x30);
          ber.encodeInt(curMsgId);
          ber.beginSeq(resTag);
          ber.encodeInt(errorCode, Ber.ASN_ENUMERATED);
          ber.encodeString(null,ldapv3);
          ber.encodeString(null,ldapv3);
          ber.endSeq();
          ber.endSeq();
          outStream.write(ber.getBuf(),0,ber.getDataLen());
          outStream.flush();
      } 
      catch (Exception e) {

      } 
      finally {
          ber = null;
      }
  }


  public void SendSASLResult() throws Exception {
      Ber ber = new Ber(1024);
      ber.init();
      try {
          ber.beginSeq(0x30);
          ber.encodeInt(curMsgId);
          // Always a BindResponse: code 14, saslBindInProgress, plus the challenge as
          // serverSaslCreds under tag 0x87.
          ber.beginSeq(0x61);
          ber.encodeInt(14, Ber.ASN_ENUMERATED);
          ber.encodeString(null,ldapv3);
          ber.encodeString(null,ldapv3);
          // A new challenge replaces any earlier one, so only the latest can complete the bind.
          cred = Challenge(curMsgId);
          ber.encodeString(cred, 0x87, false);
          ber.endSeq();
          ber.endSeq();
          outStream.write(ber.getBuf(),0,ber.getDataLen());
          outStream.flush();
      } 
      catch (Exception e) {

      } 
  }

   /**
    * Reads one PartialAttribute: a sequence holding the type and then a SET (0x31) of values. Each
    * value's length is subtracted from the SET length until it reaches zero or the buffer runs
    * out.
    */
   Attribute parseAttribute(Ber cber) throws Exception {

	int vall[] = new int[1];
        int valLen;
	int seq;

	cber.parseSeq(null);

	Attribute attr = new BasicAttribute(cber.parseString(ldapv3));
	if ((seq = cber.parseSeq(vall)) == 0x31) {
	    valLen = vall[0];
	    while (cber.bytesLeft() > 0 && valLen > 0) {
		try {
		    valLen -= parseAttributeValue(cber,attr);
		} catch(Exception anException) { 
		    // Reset length in case illegal value generated exception
		    cber.seek(valLen);
		    return(attr);
		}
	    }
	    return(attr);
	} 
	// When the values are not under a SET tag, the length read with that tag is handed to seek and
	// the attribute is returned with no values.
	cber.seek(vall[0]);
	return(attr);
    }

    /**
     * Binary attributes keep their raw bytes under whatever tag comes next; all others are decoded
     * as strings. The length the parser reports through vall is returned for the caller's
     * countdown.
     */
    private int parseAttributeValue(Ber cber, Attribute attr) throws Exception {
	int vall[] = new int[1];
	int valLen;

	// Values of known binary attributes are kept as bytes
	if (knownBinaryAttribute(attr)) {
	    // Binary value or singular value
	    attr.add(cber.parseOctetString(cber.peekByte(),vall));
	}
	else {
	  attr.add(cber.parseString(vall,ldapv3));
	}

	valLen = vall[0];
	return(valLen);
    }


    private String Challenge(int aTransId) 
    {
        // Combines the message id with the current time in milliseconds inside angle brackets.
        return "<" + aTransId + "-" +
                System.currentTimeMillis() +
                "@BA>";
    }

    // See if attribute is known binary attribute
    private boolean knownBinaryAttribute(Attribute attr) {
	String id;

	// The id is lowercased so the list matches any case, and any id containing ";binary" counts.
	id = attr.getID().toLowerCase();
	if (id.indexOf(";binary") != -1 ||
	    id.equals("javaobjectinstance") ||
	    id.equals("jpegphoto") ||
	    id.equals("audio") ||
	    id.equals("usercertificate") ||
	    id.equals("cacertificate") ||
	    id.equals("certificaterevocationlist") ||
	    id.equals("authorityrevocationlist") ||
	    id.equals("crosscertificatepair") ||
	    id.equals("photo") ||
	    id.equals("personalsignature") ||
	    (binaryAttributes != null && binaryAttributes.containsKey(id))) {
		return true;
	} else {
	    return false;
	}
    }

    /**
     * Methode run.
     *
     */
    public void run() {

	// Each pass reads one whole message into a fresh buffer and handles it. A SocketException or
	// end of stream leaves the loop and closes the socket; other exceptions are logged and the
	// next message is read.
	int bytesRead = 0;
	byte[] buf;
	int messageLen;
	int readSoFar;
	int rbytes;


	for (;;)
	try {
	// ----------------------------------------------------------------
	// Read LDAPMessage from stream
	// ----------------------------------------------------------------

	    buf = new byte[2048];

	     // read the sequence tag
	    readSoFar=0;

	    if ((bytesRead = inStream.read(buf, readSoFar++,1)) < 0) {
		break;
	    }

	    // all LDAPMessage is of form 30 nn ...
	    if (buf[readSoFar - 1] != 48) continue;

	    // get the next length
	    if ((bytesRead = inStream.read(buf, readSoFar++,1)) < 0) {
		break;
	    }

	    // The byte is signed, but masking with 0x80 and 0x7f still yields the long-form flag and
	    // the byte count; short-form lengths of 0 to 127 are used as read.
	    messageLen = buf[readSoFar - 1];

	    // if bit 0x80 is set, the next bytes hold the length
	    if ((messageLen & 0x80) == 0x80) {
		int byteCount = messageLen & 0x7f;

		// actual length is really in the next N bytes
		if ((bytesRead = inStream.read(buf, readSoFar,byteCount)) < 0) {
		   break;
	        }
		// Increment
		readSoFar += bytesRead;
		// Length of the message
		messageLen = 0;
		for (rbytes = 0; rbytes < byteCount; rbytes++) {
		    // The length bytes sit after the tag and the first length byte, starting at index 2.
		    // Example: 0x82 0x01 0x00 gives byteCount 2 and messageLen 256.
		    messageLen = (messageLen << 8) + (buf[rbytes + 2] & 0xff);
		}
		// a length past the bound (or past an int) ends the connection
		if (byteCount > 4 || messageLen < 0 || messageLen > MAX_MESSAGE_LEN) {
		    break;
		}
	    }

	    // MessageLen is in here

	    if ((readSoFar + messageLen) > buf.length) {

		// Expand buffer
		byte[] tBuf = new byte[readSoFar + messageLen];
		System.arraycopy(buf, 0, tBuf, 0, readSoFar);

		// Reset buffer
		buf = tBuf;

	    }

	    // Read Full LDAPMessage - note there is a header: tag(0x30) and len
	    while (messageLen > 0) {
		// Reads until the announced body length has arrived; end of stream leaves this inner loop
		// only.
		if ((bytesRead = inStream.read(buf,readSoFar,messageLen)) < 0) {
		    break;
                }

		// Increment
		readSoFar+=bytesRead;
		messageLen-=bytesRead;
	    }

	    // ----------------------------------------------------------------
	    // We got the ldapmessage, parse it
	    // ----------------------------------------------------------------


	    try { // protect ourselves we don't want any exception on that
		// The parser starts at offset 0 over the whole message, header included.
		Ber cber = new Ber(buf,readSoFar,0);
		cber.parseSeq(null);
		curMsgId = cber.parseInt();
		int ber_tag = cber.parseByte();
		// The response tag is the request's application tag plus one. Example: modify 0x66 gives
		// 0x67, and delete 0x4a gives 0x6a + 1 = 0x6b. Search maps to 0x65, SearchResultDone.
		resTag = (ber_tag == 0x63) ? 0x65 : (ber_tag | 0x60) + 1;
		int ber_len = cber.parseLength();

		QDebug.println(134217728, "QDir: Got a Message of length :" + ber_len);

		switch (ber_tag) {

		case 0x60:
		    QDebug.println(134217728, "QDir: LDAP BIND REQUEST -------------------------");
		    ProcessBind(cber);
		    break;

		case 0x66:
		    QDebug.println(134217728, "QDir: LDAP MODIFY REQUEST -------------------------");
		    // Code 50 is LDAP insufficientAccessRights, sent without parsing the request body.
		    if (is_binded == CONN_BOUND) {
			ProcessModify(cber);
		    } else {
			SendResult(50);
		    }
		    break;

		case 0x6c:
		    QDebug.println(134217728, "QDir: LDAP MODRDN REQUEST -------------------------");
		    if (is_binded == CONN_BOUND) {
			ProcessModDN(cber);
		    } else {
			SendResult(50);
		    }
		    break;

		case 0x68:
		    QDebug.println(134217728, "QDir: LDAP ADD REQUEST -------------------------");
		    if (is_binded == CONN_BOUND) {
			ProcessAdd(cber);
		    } else {
			SendResult(50);
		    }
		    break;

		case 0x63:
		    QDebug.println(134217728, "QDir: LDAP SEARCH REQUEST -------------------------");
		    ProcessSearch(cber);
		    break;

		case 0x42:
		    // Only logged: no reply is sent and the connection stays open until the client closes
		    // it.
		    QDebug.println(134217728, "QDir: LDAP UNBIND REQUEST -------------------------");
		    break;

		case 0x6e:
		    QDebug.println(134217728, "QDir: LDAP COMPARE REQUEST -------------------------");
		    SendResult(2); // unsupported, as in default below: the client waits for an answer
		    break;

		case 0x4a:
		    // Rewinds and skips the envelope and message id, leaving the parser on the 0x4a tag
		    // that ProcessDelete reads as an octet string.
		    cber.init();
		    cber.parseSeq(null);
		    cber.parseInt();
		    QDebug.println(134217728, "QDir: LDAP DELETE REQUEST -------------------------");
		    if (is_binded == CONN_BOUND) {
			ProcessDelete(cber);
		    } else {
			SendResult(50);
		    }
		    break;

		default:
		    QDebug.println(134217728, "QDir: UNSUPPORTED REQUEST -------------------------");
		    cber.dumpBER();
		    // Code 2 is protocolError.
		    SendResult(2);
		    break;
		}

	    } catch (Exception anException) 
            {
		// A failure while handling one message is logged, and the loop goes on with the next
		// message.
		QDebug.printException(anException);
            }
	}
	catch (SocketException e) {
               QDebug.printException(e);
               // Closing the socket on the server side surfaces here as a SocketException and ends
               // this worker.
               QDebug.println(134217728, "Got Interruption, stoping thread");
               break;
        }
	catch (Exception anException) 
        {
	   QDebug.printException(anException);
        }
    

	QDebug.println(134217728, "QDir: Disconnecting: "+addr+":"+port+
             "=================================");

	try {
	    // Closed once, after the loop ends, whichever way the loop was left.
	    sock.close();
            sock = null;
	} catch (Exception excp) {
	    QDebug.printException(excp);
	}
    }
}
