/*
 * Encodes and decodes ASN.1 BER data in one growable byte buffer with a single cursor, offset,
 * shared by reading and writing. Encoding methods append tag, length and content bytes, calling
 * ensureFreeBytes first so the array can be swapped for a larger copy. beginSeq and endSeq bracket
 * constructed values: four length bytes are reserved, then filled in and compacted once the
 * content is known, and getBuf refuses to return while a sequence is still open. Decoding methods
 * check the expected tag, read a length with parseLength and check it against bufsize before
 * consuming content; OIDs are built and read through the OID class.
 */
package com.sun.ba.ldap;

import com.sun.ba.common.QDebug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import sun.security.util.HexDumpEncoder;

class Ber
{
    Ber	next;

    byte[] buf;
    /**
     * Serves as both the write position for encoding and the read position for decoding; every
     * encode and parse method advances it.
     */
    int offset; //current offset in buffer
    /**
     * Decoding bound checks compare against bufsize rather than buf.length, so an array may hold
     * fewer valid bytes than its length.
     */
    int bufsize; //total allocated buffer size 
    /**
     * ensureFreeBytes copies only the bytes from origOffset onward and resets this to 0, so
     * getDataOffset can change after the buffer grows.
     */
    int origOffset; //start of new data

    int curSeqIndex; //index into seqOffset of current sequence
    /**
     * Each slot holds the offset of the four reserved length bytes just after a sequence's tag;
     * curSeqIndex is both the count of open sequences and the next free slot.
     */
    int[] seqOffset; //position in buffer where current sequence begins

    static final int		INITIAL_SEQUENCES = 16;
    static final int		DEFAULT_BUFSIZE = 1024;
    /**
     * ensureFreeBytes multiplies the current size by this factor, e.g. 1024 grows to 8192.
     */
    static final int		BUF_GROWTH_FACTOR = 8;

    // Tag classes
  public static final int ASN_BOOLEAN = 1;
  public static final int ASN_INTEGER = 2;
  public static final int ASN_BIT_STRING = 3;
  public static final int ASN_SIMPLE_STRING = 4;
  /**
   * Two names for the same tag 4, which parseString requires.
   */
  public static final int ASN_OCTET_STR = 4;
  public static final int ASN_NULL = 5;
  public static final int ASN_OBJECT_ID = 6;
  public static final int ASN_SEQUENCE = 16;
  public static final int ASN_SET = 17;
  /**
   * Class and form bits are ORed with a tag number to build an identifier byte, e.g.
   * ASN_APPLICATION | ASN_CONSTRUCTOR | 1 gives 0x61.
   */
  public static final int ASN_PRIMITIVE = 0x00;
  public static final int ASN_UNIVERSAL = 0x00;
  public static final int ASN_CONSTRUCTOR = 0x20;
  public static final int ASN_APPLICATION = 0x40;
  public static final int ASN_CONTEXT = 0x80;
  public static final int ASN_PRIVATE = 0xC0;
  public static final int ASN_ENUMERATED = 10;

    Ber () {
        this(DEFAULT_BUFSIZE);
    }

    Ber(int bufsize) {
	this(new byte[bufsize], bufsize, 0);
    }

    /**
     * Wraps the given array rather than copying it; both encoding and decoding start at offset,
     * and bufsize bounds the decode checks.
     */
    Ber(byte[] buf, int bufsize, int offset) {
	this.buf = buf;
	this.bufsize = bufsize;
	this.origOffset = offset;
	init();
    }

    /**
     * Rewinds to origOffset and discards all open-sequence state, so the object can be reused for
     * a fresh encoding or parsed again from the start.
     */
    void init() {
	offset = origOffset; 
	seqOffset = new int[INITIAL_SEQUENCES];
	curSeqIndex = 0;
    }

    /**
     * Writes the identifier byte, records where the length belongs and reserves four bytes for it,
     * since the content length is unknown until endSeq. The offset stack doubles when full, e.g.
     * opening the 17th nested sequence grows it from 16 to 32 slots.
     */
    void beginSeq(int encoding) throws Exception {
        if (curSeqIndex >= seqOffset.length) {
            int[] newSeqOffset = new int[seqOffset.length * 2];
            for (int i=0; i<seqOffset.length ; i++)
                newSeqOffset[i] = seqOffset[i];
            seqOffset = newSeqOffset;
        }
        encodeByte(encoding);
        seqOffset[curSeqIndex] = offset; 
        // We're going to set the sequence length when we get to endSeq
        ensureFreeBytes(4);
        offset += 4;
        curSeqIndex++;
    }

    /**
     * Closes the innermost open sequence: the content length is everything written after its four
     * reserved bytes, the shortest length form is written at the front of that gap, and the
     * content is shifted left over the unused reserved bytes. Example: 10 content bytes give the
     * single length byte 0x0A, deleteCount 3, and offset drops by 3.
     */
    void endSeq() throws Exception {
        int i;
        curSeqIndex--;
        if (curSeqIndex<0) {
            throw new Exception("BER encode error: Unbalanced SEQUENCEs." );
        }
        i = offset - seqOffset[curSeqIndex] - 4;
        // Add length at the gap we left
        int deleteCount = 0;
        if ( i < 0x80 ) {
            buf[seqOffset[curSeqIndex]] = (byte)i ;
            deleteCount = 3;
        } else if ( i < 0xFF ) {
            buf[seqOffset[curSeqIndex]] = (byte)0x81 ;
            buf[seqOffset[curSeqIndex]+1] = (byte)i ;
            deleteCount = 2;
        } else if ( i < 0xFFFF ) {
            buf[seqOffset[curSeqIndex]] =(byte)0x82 ;
            buf[seqOffset[curSeqIndex]+1]=(byte)(i >>8) ;
            buf[seqOffset[curSeqIndex]+2]=(byte)(i & 0xFF) ;
            deleteCount = 1;
        } else if ( i < 0xFFFFFF ) {
            buf[seqOffset[curSeqIndex]] = (byte)0x83 ;
            buf[seqOffset[curSeqIndex]+1]=(byte)(i >> 16) ;
            buf[seqOffset[curSeqIndex]+2]=(byte)(i >> 8) ;
            buf[seqOffset[curSeqIndex]+3]=(byte)(i & 0xFF) ;
            // we don't delete any of the length bytes we set aside
        } else {
            throw new Exception("BER encode error: SEQUENCE too long.");
        }
        if (deleteCount > 0) {
            // arraycopy copes with overlapping source and destination, so the i content bytes can
            // be moved left within the same array.
            System.arraycopy(buf, (seqOffset[curSeqIndex]+4),
                             buf, (seqOffset[curSeqIndex]+4-deleteCount), i);
            offset -= deleteCount;
        }
    }

    /**
     * Writes only the low 8 bits of the argument; used for tags and for the zero length of NULL.
     */
    void encodeByte(int len) throws Exception {
      ensureFreeBytes(1);
      buf[offset++] = (byte) len;
    }

    /**
     * Steps back one byte without clearing it; the next write overwrites it.
     */
    void deleteByte() {
        offset--;
    }

    /**
     * Returns the backing array itself, whose valid data runs from getDataOffset for getDataLen
     * bytes. Throws while a sequence is open, because its length bytes would still be unfilled.
     */
    byte[] getBuf() throws Exception {
        if (curSeqIndex != 0) {
	  throw new Exception("BER encode error: Unbalanced SEQUENCEs.");
	}
	return buf;
    }

    int getDataLen() {
        return (offset - origOffset);
    }

    int getDataOffset() {
	return origOffset;
    }

    void encodeInt(int val) throws Exception {
        encodeInt(val, ASN_INTEGER);
    }

    /**
     * Finds the minimal two's-complement length: while the top nine bits are all 0 or all 1 the
     * top byte is redundant, so val shifts left and len shrinks, never below 1. Example: 5 ends as
     * 0x05000000 with len 1; 128 stops at 0x00800000 with len 2, giving bytes 0x00 0x80 so it is
     * not read back as negative.
     */
    void encodeInt(int val, int type) throws Exception {
        int len = 4;
        // integer has no unneeded bytes (smaller can be represented in lesser amt)
	while ((((val & 0xFF800000) == 0) || ((val & 0xFF800000) == 0xFF800000)) && len > 1) {
            len--;
            val <<= 8;
        }
	encodeInt(val, type, len);
    }

    /**
     * Writes the tag, a one-byte length (enough because len is at most 4) and the top len bytes of
     * val, most significant first, so val must already be left-aligned as encodeInt(int, int)
     * leaves it.
     */
    void encodeInt(int val, int type, int len) throws Exception {
        if (len > 4) {
            throw new Exception("BER encode error: INTEGER too long.");
	}
	ensureFreeBytes(2 + len);
	buf[offset++] = (byte) type;
	buf[offset++] = (byte) len;
        while (len-- > 0) {
            buf[offset++] = (byte) ((val & 0xFF000000)>>24);
            val <<= 8;
        }
    }

    void encodeBoolean(boolean val) throws Exception {
        encodeBoolean(val, ASN_BOOLEAN);
    }

    /**
     * True is encoded as 0xFF and false as 0x00, always with length 1.
     */
    void encodeBoolean(boolean val, int type) throws Exception {
	ensureFreeBytes(3);
	buf[offset++] = (byte) type;
	buf[offset++] = (byte) 1;
	buf[offset++] = val? (byte) 0xFF : (byte)0;
    }

    void encodeString(String s) throws Exception {
	encodeString(s, ASN_OCTET_STR, false);
    }

    void encodeString(String s, boolean encodeUTF8) throws Exception {
	encodeString(s, ASN_OCTET_STR, encodeUTF8);
    }

    /**
     * A null string produces an empty value of the given tag. Without encodeUTF8 the platform
     * default charset is used. The local buf hides the field, so the copy loop writes through
     * this.buf.
     */
    void encodeString(String s, int type, boolean encodeUTF8) throws Exception {
	encodeByte(type);
	byte[] buf = null;
	int len;
	int i = 0;
	if (s == null) {
	    len = 0;
	} else if (encodeUTF8) {
	    buf = s.getBytes("UTF8");
	    len = buf.length;
	} else {
	    buf = s.getBytes();
	    len = buf.length;
	}
	encodeLength(len);
	ensureFreeBytes(len);
	while (i < len) {
	  this.buf[offset++] = buf[i++];
	}
    }

    /**
     * Copies len bytes of x starting at start; with len 0 only the tag and a zero length are
     * written.
     */
    void encodeOctetString(byte[] x, int type,
			   int start, int len) throws Exception {
	encodeByte(type);
	encodeLength(len);
	if (len > 0) {
	    ensureFreeBytes(len);
	    System.arraycopy(x, start, buf, offset, len);
	    offset += len;
	}
    }

    void encodeOctetString(byte[] x, int type, int len) throws Exception {
	encodeOctetString(x, type, 0, len);
    }

    void encodeOctetString(byte[] x, int type) throws Exception {
	encodeOctetString(x, type, 0, x.length);
    }

    /**
     * Uses the fewest bytes: under 128 one byte, otherwise 0x81 to 0x83 followed by one to three
     * big-endian bytes, e.g. 300 becomes 0x82 0x01 0x2C. Four bytes are reserved first because
     * that is the most it writes; lengths above 0xFFFFFF throw.
     */
    void encodeLength(int len) throws Exception {
	ensureFreeBytes(4);
	if (len < 0x80) {
	  buf[offset++] = (byte)len;
	} else if ( len <= 0xFF ) {
	  buf[offset++] = (byte)0x81;
	  buf[offset++] = (byte)len;
	} else if (len <= 0xFFFF) {
	  buf[offset++] = (byte)0x82;
	  buf[offset++] = (byte)(len >> 8);
	  buf[offset++] = (byte)(len & 0xFF);
	} else if (len <= 0xFFFFFF) {
	  buf[offset++] = (byte)0x83;
	  buf[offset++] = (byte)(len >> 16);
	  buf[offset++] = (byte)(len >> 8);
	  buf[offset++] = (byte)(len & 0xFF);
	} else {
	  throw new Exception("BER encode error: string too long.");
	}
    }

    /**
     * Each element becomes its own OCTET STRING with no enclosing sequence; a null array writes
     * nothing, while null elements become empty strings.
     */
    void encodeStringArray(String[] s, boolean encodeUTF8)
	    throws Exception {
	if (s == null) {
	    return;
	}
	for (int i=0; i<s.length; i++) {
	    encodeString(s[i], encodeUTF8);
	}
    }

    /**
     * The content length is counted first: one byte for the leading pair plus, for each later
     * subid, one byte per 7 bits it needs, e.g. 200 needs two. Each subid is then written base
     * 128, most significant group first, with the high bit set on every byte but the last, so 200
     * becomes 0x81 0x48. The 0.0 OID is written with a single zero content byte. The OID's cursor
     * is left past its last subid.
     */
    void encodeOID(OID oid) throws Exception {
      ensureFreeBytes(1 + oid.num_subid);

      if ((oid.num_subid == 2) && (oid.getSubid(0) == 0) && (oid.getSubid(1) == 0)) {
        // special case NULL
        buf[offset++]= (byte)ASN_OBJECT_ID;
        buf[offset++]= (byte)(oid.num_subid-1);
        buf[offset++]= (byte)0;
      } else {
        buf[offset++]= (byte)ASN_OBJECT_ID;
        // one byte for 1.3, then each subid in base 128, 7 bits a byte
        int len = oid.num_subid-1;
        for (int i=2; i<oid.num_subid; i++)
          for (int v = oid.getSubid(i) >>> 7; v != 0; v >>>= 7)
            len++;
        encodeLength(len);
        ensureFreeBytes(len);

        // The first two subid's are always encoded as 1.3 (1*40+3)
        buf[offset++]=(byte)43;

        // Reset the subid pointer since we consumed two of them
        oid.setCurrentSubid(2);

        for (int i=2; i<oid.num_subid; i++) {
          int subid = oid.getNextSubid();
          for (int s = 28; s > 0; s -= 7)
            if ((subid >>> s) != 0) buf[offset++] = (byte)(0x80 | (subid >>> s));
          buf[offset++] = (byte)(subid & 0x7f);
        }
      }
    }

    /**
     * NULL is its tag followed by a zero length and no content.
     */
    void encodeNull() throws Exception {
      encodeByte(ASN_NULL);
      encodeByte(0);
    }

  //  Decoding routines
  
    boolean parseBoolean() throws Exception {
      return parseBooleanWithTag(ASN_BOOLEAN);
    }
  
    /**
     * Requires length exactly 1; a content byte of 0xFF gives true and any other value gives
     * false.
     */
    boolean parseBooleanWithTag(int expectedTag) throws Exception {
  	int	len;
  	byte	val = 0x00;
  
  	if ((0x00ff & buf[offset++]) != expectedTag){
  	  throw new Exception("BER decode error: Encountered ASN.1 tag " +
        Integer.toString((0x00ff & buf[offset-1])) +
        " (expected tag " +
        Integer.toString(expectedTag) + ")");	
  	}
  	len = parseLength();
  	if (len != 1) {
  	  throw new Exception("BER decode error: Boolean too long.");
  	} else if (len > bufsize - offset) {
  	  throw new Exception("BER decode error: Insufficient data.");
  	}
  	val = buf[offset++];
  
  	boolean retval = false;
  	if ((int) val == 0x00) retval = false;
  	if ((0x00ff & val) == 0xff) retval = true;
  	return retval;
    }

    /**
     * The short form returns the first byte itself, 0 to 127. The long form reads the byte count
     * from the low seven bits and then that many big-endian bytes, e.g. 0x82 0x01 0x2C gives 300.
     * The indefinite form 0x80 and counts above four throw.
     */
    int parseLength() throws Exception {
        int firstByte = parseByte();
        if ( (firstByte & 0x80) == 0x80 ) {
            // 0x80 indicates long length encoding
            int lenOfLen = ( firstByte & 0x07f ) ;
            if ( lenOfLen == 0 ) {
                throw new Exception("BER decode error: Indefinite length not supported.");
            } else if ( lenOfLen  > 4 ) {
                throw new Exception("BER decode error: encoding too long.");
            } else if ( bufsize - offset < lenOfLen ){
                throw new Exception("BER decode error: Insufficient data.");
            }
            int i,len = 0;
            for (i=0; i<lenOfLen ; i++){
                // One byte at a time
                len = ( len << 8 ) + (0x00ff & buf[offset++]);
            }
            return len;
        } else {
            // short length encoding - short length has 0b BBBB BBBB in the
            // first byte
            return firstByte ;
        }
    }

    // Return the tag, and put the length value into slot len[0] if len is given
    int parseSeq(int[] len) throws Exception {
        int tag = 0;

        tag = parseByte();
        int seqLen = parseLength();
        if (len != null) {
            len[0] = seqLen;
        }
        return tag;
    }

    // Advance the pointer by 'by' bytes, staying within the buffer
    void seek(int by) throws Exception {

	if ( offset +by > bufsize|| offset+by < 0){
	    throw new Exception("BER decode error: array index out of bounds.");
	}
	offset += by;
    }

    // Return the next byte in the buffer and advance pointer.
    int parseByte() throws Exception {
	// Bounded by bufsize, not buf.length; the result is unsigned, 0 to 255.
	if (bufsize - offset < 1) {
	  throw new Exception("BER decode error: Insufficient data.");
	}
	return (0x00ff & (int)(buf[offset++]));
    }

    /**
     Return  the  next byte in the buffer without advancing the buffer 
     pointer.
     @return the unsigned value of the byte pointed to.
    **/
    int peekByte() throws Exception {
	if (bufsize - offset < 1) {
	  throw new Exception("BER decode error: Insufficient data.");
	}
	return (0x00ff & (int)(buf[offset]));
    }

    // Return the enumeration encoded at the current location.
    int parseEnumeration() throws Exception {
	return parseIntWithTag( ASN_ENUMERATED);
    }
    int parseInt() throws Exception {
        return parseIntWithTag( ASN_INTEGER);
    }

    // Utility for parsing INTEGERs or Enumerations.
    int parseIntWithTag(int expectedTag) throws Exception {
        int	i;
        int	len;

        // First byte is the subtag
        i = parseByte();
        if (i != expectedTag) {
            throw new Exception("BER decode error: Encountered ASN.1 tag " +
                                Integer.toString((0x00ff & buf[offset-1])) +
                                " (expected tag " +
                                Integer.toString(expectedTag) + ")");
        }
        len = parseLength();
        if ( len > 4 ){
            throw new Exception("BER decode error: INTEGER too long.");
        } else if ( len > bufsize - offset ){
            throw new Exception("BER decode error: Insufficient data.");
        }
        i = (int)buf[offset++];
        // Two's complement: the first byte keeps its sign, the others are shifted in
        int retval = i;
        for (int j=1; j<len; j++) {
            retval = (retval<<8) | (0x00ff & (int)buf[offset++]);
        }
        return retval;
    }

    /**
     * Parse a string encoded at the current location.
     */
    String parseString() throws Exception {
        return parseString(null, false);
    }

    String parseString(boolean decodeUTF8) throws Exception {
        return parseString(null, decodeUTF8);
    }

    /**
     * Requires tag 4; a zero length yields an empty string. Without decodeUTF8 the platform
     * default charset is used. If totalParsed is given, its first slot receives the bytes consumed
     * including tag and length, e.g. 7 for a five-byte string with a one-byte length.
     */
    String parseString(int[] totalParsed, boolean decodeUTF8) throws Exception {
        int	len;
        int	initOffset = offset;
        int	i;

        if ((i = parseByte()) != ASN_OCTET_STR) {
            throw new Exception("BER decode error: "+"Encountered ASN.1 tag "+
                                Integer.toString(i) + " (expected tag 4)");
        }
        len = parseLength();
        if (len > bufsize - offset) {
            throw new Exception("BER decode error: Insufficient data.");
        }
        String val;
        if (len == 0) {
            val = "";
        } else {
            byte b[] = new byte[len];
            System.arraycopy(buf, offset, b, 0, len);
	    if (decodeUTF8) {
		val = new String(b, "UTF8");
	    } else {
		val = new String(b);
	    }
            offset += len;
        }
        if (totalParsed != null) {
            totalParsed[0] = offset - initOffset;
        }
        return val;
    }

    /**
     * Parse an octet string with the expected tag.
     * @return byte array containing the parsed octet string
     */
    byte[] parseOctetString (int expectedTag, int[] totalParsed)
    throws Exception {
        int     len;
        int     initOffset = offset;
        int     i;

        if ((i = parseByte()) != expectedTag) {
                throw new Exception("BER decode error: "+
		  "Encountered ASN.1 tag "+
		  Integer.toString(i) + " (expected tag " +
		  Integer.toString(expectedTag) + ")");
        }
        len = parseLength();
        if (len > bufsize - offset) {
                throw new Exception("BER decode error: Insufficient data.");
        }
        byte[] val = new byte[len];

        if (len > 0) {
                System.arraycopy(buf, offset, val, 0, len);
	  offset += len;
        }
        if (totalParsed != null) {
          totalParsed[0] = offset - initOffset;
        }
        return val;
    }

  /**
   * Parse an object identifier encoded at the current location.
   * @return an OID structure
   */
    OID parseOID () throws Exception{ 
      int	len;
      int	subid;
  
      // Check that next is an OBJECT_ID
      if (parseByte() != ASN_OBJECT_ID) {
        throw new Exception(
          "BER decode error: Encountered ASN.1 tag " +
          Integer.toString((0x00ff & buf[offset-1])) +
          " (expected tag " + Integer.toString(ASN_OBJECT_ID) + ")");
      }
  
      OID oid = new OID();
  
      len = parseLength();
      if (len > bufsize - offset) {
	throw new Exception("BER decode error: Insufficient data.");
      }
      if (len == 0) {
        // Special case NULL, length 0
        oid.addSubid(0);
        oid.addSubid(0);
        return oid;
      }
      byte subidByte = buf[offset++];
      byte remainder =  (byte)(subidByte % 40);
      oid.addSubid( (subidByte - remainder) / 40);
      oid.addSubid(remainder);
      len--;

      while ( len > 0) {
        subid = 0;
        do {
          if (len <= 0) {
            throw new Exception("BER decode error: Insufficient data.");
          }
          subidByte = buf[offset++];
          len--;
          subid = (subid << 7) + (subidByte& 0x7F);
        }
        while ((subidByte & 0x80) == 0x80) ;
        // MAX_SUBIDS is the capacity of the OID's fixed array, so the limit is checked before each
        // append.
        if (oid.num_subid >= OID.MAX_SUBIDS) {
          throw new Exception("BER decode error: OBJECT IDENTIFIER too long.");
        }
        oid.addSubid(subid);
      }
      
      // if superfluous NULL 
      if ((bufsize - offset>=2) && (buf[offset]==ASN_NULL)) {
        offset += 2;
      }

      return oid;
    }

    int bytesLeft() {
	return bufsize - offset;
    }

    /**
     * When fewer than numbytes remain, allocates bufsize times 8 (plus numbytes if that is still
     * too small), copies only the bytes from origOffset to offset to the start of the new array,
     * and rebases both offsets. Example: origOffset 100, offset 1020, bufsize 1024, numbytes 10
     * gives an 8192-byte array holding 920 bytes with offset 920.
     */
    void ensureFreeBytes(int numbytes) {
	if (bufsize - offset < numbytes) {
            int i = bufsize * BUF_GROWTH_FACTOR;
            if (i - offset < numbytes) {
              i += numbytes;
            }
	    byte[] b = new byte[i];
	    System.arraycopy(buf, origOffset, b, 0, offset - origOffset);
	    buf = b;
	    bufsize = i;
	    offset -= origOffset;
	    origOffset = 0;
	}
    }

  /**
   * Dumps getDataLen bytes counted from index 0 of the buffer.
   */
  public void dumpBER() {
    dumpBER(buf, 0, getDataLen());
  }

  public void dumpBER(OutputStream ostr, String s) {
    dumpBER(ostr, s, buf, 0, getDataLen());
  }

  public void dumpBER(byte[] ber) {
    dumpBER(ber, 0, ber.length);
  }

  /**
   * Writes the hex dump to ostr between two newlines; an IOException is logged, not thrown.
   */
  public void dumpBER(OutputStream ostr, String s,
  byte[] ber, int offset, int len) {
    try {
      ostr.write('\n');
      new HexDumpEncoder().encodeBuffer(new ByteArrayInputStream(ber, offset, len), ostr);
      ostr.write('\n');
    } catch (IOException e) {
      QDebug.printException(e);
    }
  }

  /**
   * Loads the encoder by name and prints to standard output; if loading fails, the error is logged
   * and nothing is printed.
   */
  public void dumpBER( byte[] ber, int offset, int len) {
    Object dumper;
    try {
      dumper = Class.forName("sun.security.util.HexDumpEncoder").newInstance();
    } catch (Exception e) { QDebug.printException(e); return;}
    System.out.println("");

    try {
        ((HexDumpEncoder)dumper).encodeBuffer(  
          new ByteArrayInputStream(ber, offset, len),
          System.out);
    } catch (IOException e) {
      QDebug.printException(e);
    }
    System.out.println("");
  }


// End of Ber class
}
