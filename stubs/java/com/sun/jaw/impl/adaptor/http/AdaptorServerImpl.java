// Stand-in: replaces the management framework's HTTP adaptor server.
// Serves HTTP/1.1 on the port of its object name: POST / with a serialized
// Object[] {"invoke", ObjectName, String method, Object[] args} or
// {"newObject", String className, ObjectName name}; answers 200 with a
// serialized Object[] {Boolean ok, Object value}. With an AuthInfo held, a
// request needs "Authorization: <login> <HMAC-MD5 hex of the challenge>".
package com.sun.jaw.impl.adaptor.http;

import com.sun.jaw.impl.adaptor.generic.internal.ClientHandler;
import com.sun.jaw.impl.adaptor.security.AuthInfo;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.cmf.FrameworkEvent;
import com.sun.jaw.reference.agent.cmf.FrameworkListener;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;

import java.io.*;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdaptorServerImpl implements FrameworkListener {
    private static final int ONLINE = 0, OFFLINE = 1;

    private static final Pattern PORT = Pattern.compile ("[.,]port=(\\d+)");
    private static final SecureRandom random = new SecureRandom ();

    private Framework cmf;
    private ServerSocket server;
    private Integer port;
    private int state = OFFLINE;
    private final Vector auths = new Vector ();
    private final ThreadLocal challenge = new ThreadLocal ();

    public void initCmf (Framework cmf, ObjectName name, boolean resourceCleaned,
			 ModificationList propList) throws InstanceAlreadyExistException {
	this.cmf = cmf;
	cmf.addObject (this, name);
	serve (name);
	cmf.addFrameworkListener (this);
    }

    /** Stops serving; connections already open run on. */
    public synchronized void deleteCmf () {
	if (server != null) {
	    try {
		server.close ();
	    }
	    catch (IOException x) {
	    }
	}
	server = null;
    }

    /** Added again under a name of ours while stopped: serve on its port. */
    public void handleFrameworkEvent (FrameworkEvent evt) {
	if (evt.getEventType ().intValue () != 1 || server != null)
	    return;
	for (Enumeration e = evt.getEventObjectNames ().elements (); e.hasMoreElements ();) {
	    ObjectName n = (ObjectName) e.nextElement ();
	    Object o = null;
	    try {
		o = cmf.retrieveObject (n);
	    }
	    catch (InstanceNotFoundException x) {
	    }
	    if (o == this) {
		serve (n);
		return;
	    }
	}
    }

    private synchronized void serve (ObjectName name) {
	if (server != null)
	    return;
	Matcher m = PORT.matcher (name.toString ());
	final ServerSocket ss;
	try {
	    ss = new ServerSocket (m.find () ? Integer.parseInt (m.group (1)) : 0);
	}
	catch (IOException x) {
	    throw new UncheckedIOException ("cannot serve " + name, x);
	}
	server = ss;
	port = Integer.valueOf (ss.getLocalPort ());
	state = ONLINE;
	notifyAll ();
	new Thread ("AdaptorServer " + port) {
	    public void run () {
		try {
		    for (;;)
			new ClientHandler (AdaptorServerImpl.this, ss.accept ()).start ();
		}
		catch (IOException x) {
		    // Closed by deleteCmf.
		}
		finally {
		    stopped (ss);
		}
	    }
	}.start ();
    }

    private synchronized void stopped (ServerSocket ss) {
	try {
	    ss.close ();
	}
	catch (IOException x) {
	}
	if (server == ss || server == null) {
	    server = null;
	    state = OFFLINE;
	    notifyAll ();
	}
    }

    public Integer getPort () {
	return port;
    }

    /** Waits until the state is reached (timeout 0: without limit); true if it is. */
    public synchronized boolean performWaitState (int state, long timeout) {
	long end = System.currentTimeMillis () + timeout;
	while (this.state != state) {
	    long left = end - System.currentTimeMillis ();
	    if (timeout != 0 && left <= 0)
		return false;
	    try {
		wait (timeout == 0 ? 0 : left);
	    }
	    catch (InterruptedException x) {
		return false;
	    }
	}
	return true;
    }

    public void notifyClientHandlerCreated (ClientHandler clientHandler) {
    }

    public void notifyClientHandlerDeleted (ClientHandler clientHandler) {
    }

    public void addUserAuthenticationInfo (AuthInfo authInfo) {
	auths.addElement (authInfo);
    }

    public void removeUserAuthenticationInfo (AuthInfo authInfo) {
	auths.removeElement (authInfo);
    }

    /** "<login> <digest>": the digest must be the HMAC-MD5 of this connection's challenge. */
    public boolean checkChallengeResponse (String cauthstring) {
	int sp = cauthstring.indexOf (' ');
	String c = (String) challenge.get ();
	if (sp < 0 || c == null)
	    return false;
	String login = cauthstring.substring (0, sp);
	byte[] digest = cauthstring.substring (sp + 1).trim ().getBytes ();
	for (Enumeration e = auths.elements (); e.hasMoreElements ();) {
	    AuthInfo a = (AuthInfo) e.nextElement ();
	    String h = login.equals (a.getLogin ()) ? hmac (a.getPassword (), c) : null;
	    if (h != null && MessageDigest.isEqual (digest, h.getBytes ()))
		return true;
	}
	return false;
    }

    private static String hmac (String key, String message) {
	try {
	    Mac mac = Mac.getInstance ("HmacMD5");
	    mac.init (new SecretKeySpec (key.getBytes ("UTF-8"), "HmacMD5"));
	    return hex (mac.doFinal (message.getBytes ("UTF-8")));
	}
	catch (Exception x) {
	    return null;	// no or empty password
	}
    }

    private static String hex (byte[] b) {
	return String.format ("%0" + 2 * b.length + "x", new BigInteger (1, b));
    }

    /** Runs the requests of one connection, on its ClientHandler thread. */
    public void handleConnection (ClientHandler handler) throws IOException {
	byte[] r = new byte[16];
	random.nextBytes (r);
	challenge.set (hex (r));
	Socket s = handler.getSocket ();
	InputStream in = new BufferedInputStream (s.getInputStream ());
	OutputStream out = new BufferedOutputStream (s.getOutputStream ());
	for (String line; (line = readLine (in)) != null;) {
	    if (line.length () == 0)
		continue;
	    String[] req = line.split (" ");
	    Hashtable hdr = new Hashtable ();
	    for (String l; (l = readLine (in)) != null && l.length () > 0;) {
		int c = l.indexOf (':');
		if (c > 0)
		    hdr.put (l.substring (0, c).trim ().toLowerCase (), l.substring (c + 1).trim ());
	    }
	    if ("100-continue".equalsIgnoreCase ((String) hdr.get ("expect")))
		reply (out, "100 Continue", null, null);
	    String len = (String) hdr.get ("content-length");
	    byte[] body = new byte[len == null ? 0 : Integer.parseInt (len)];
	    new DataInputStream (in).readFully (body);
	    String auth = (String) hdr.get ("authorization");
	    if (!auths.isEmpty () && (auth == null || !checkChallengeResponse (auth)))
		reply (out, "401 Unauthorized", "WWW-Authenticate: " + challenge.get () + "\r\n", new byte[0]);
	    else if (req.length < 2 || !req[0].equals ("POST") || !req[1].equals ("/"))
		reply (out, "404 Not Found", "", new byte[0]);
	    else
		reply (out, "200 OK", "Content-Type: application/octet-stream\r\n", answer (body));
	    if ("close".equalsIgnoreCase ((String) hdr.get ("connection")) || line.endsWith ("HTTP/1.0"))
		return;
	}
    }

    private static String readLine (InputStream in) throws IOException {
	StringBuilder b = new StringBuilder ();
	int c;
	while ((c = in.read ()) != '\n') {
	    if (c < 0)
		return b.length () == 0 ? null : b.toString ();
	    if (c != '\r')
		b.append ((char) c);
	}
	return b.toString ();
    }

    private static void reply (OutputStream out, String status, String header, byte[] body)
	throws IOException {
	String head = "HTTP/1.1 " + status + "\r\n";
	if (body != null)
	    head += header + "Content-Length: " + body.length + "\r\n";
	out.write ((head + "\r\n").getBytes ("ISO-8859-1"));
	if (body != null)
	    out.write (body);
	out.flush ();
    }

    /** Runs one request; a result that cannot be serialized travels as its NotSerializableException. */
    private byte[] answer (byte[] body) throws IOException {
	Object[] res;
	try {
	    Object[] req = (Object[]) new ObjectInputStream (new ByteArrayInputStream (body)).readObject ();
	    Object value;
	    if ("invoke".equals (req[0]))
		value = invoke ((ObjectName) req[1], (String) req[2], (Object[]) req[3]);
	    else if ("newObject".equals (req[0]))
		value = cmf.newObject ((String) req[1], (ObjectName) req[2], null);
	    else
		throw new IllegalArgumentException ("unknown request " + req[0]);
	    res = new Object[] {Boolean.TRUE, value};
	}
	catch (Throwable x) {
	    if (x instanceof InvocationTargetException)
		x = ((InvocationTargetException) x).getTargetException ();
	    res = new Object[] {Boolean.FALSE, x};
	}
	try {
	    return serialize (res);
	}
	catch (NotSerializableException x) {
	    return serialize (new Object[] {res[0], x});
	}
    }

    private static byte[] serialize (Object o) throws IOException {
	ByteArrayOutputStream b = new ByteArrayOutputStream ();
	ObjectOutputStream out = new ObjectOutputStream (b);
	out.writeObject (o);
	out.close ();
	return b.toByteArray ();
    }

    private Object invoke (ObjectName name, String method, Object[] args) throws Exception {
	Object o = cmf.retrieveObject (name);
	if (args == null)
	    args = new Object[0];
	Method[] ms = o.getClass ().getMethods ();
	for (int i = 0; i < ms.length; i++)
	    if (ms[i].getName ().equals (method) && accepts (ms[i].getParameterTypes (), args))
		return ms[i].invoke (o, args);
	throw new NoSuchMethodException (o.getClass ().getName () + "." + method);
    }

    private static boolean accepts (Class[] types, Object[] args) {
	if (types.length != args.length)
	    return false;
	for (int i = 0; i < types.length; i++) {
	    Class t = types[i].isPrimitive () ? MethodType.methodType (types[i]).wrap ().returnType () : types[i];
	    if (args[i] == null ? types[i].isPrimitive () : !t.isInstance (args[i]))
		return false;
	}
	return true;
    }
}
