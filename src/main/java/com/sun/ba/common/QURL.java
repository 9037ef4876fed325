package com.sun.ba.common;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The location of a configuration: protocol:[//[user[:password]@]host[:port]]file.
 * Unlike java.net.URL it keeps any protocol (e.g. ldap, handled by a QoS bean) and a
 * file: URL may be relative ("file:ba.conf"); QStaticConf resolves that against the
 * settings folder. The password may be held encrypted (see Main.decryptQURLPassword).
 */
public class QURL implements Serializable {

    private String protocol;
    private String user;
    private String password;
    private String host;
    private int port = -1;
    private String file = "";

    /**
     * Parses spec.
     * @param fileDefault true: a spec without a protocol is a file path
     * @exception IllegalArgumentException the spec has no protocol and fileDefault is false
     */
    public QURL(String spec, boolean fileDefault) {
	int c = spec.indexOf(':');
	if (c < 2 || !spec.substring(0, c).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
	    if (!fileDefault)
		throw new IllegalArgumentException("no protocol: " + spec);
	    protocol = "file";
	    file = spec;
	    return;
	}
	protocol = spec.substring(0, c);
	String rest = spec.substring(c + 1);
	if (!rest.startsWith("//")) {
	    file = rest;
	    return;
	}
	int s = rest.indexOf('/', 2);
	String auth = rest.substring(2, s < 0 ? rest.length() : s);
	file = s < 0 ? "" : rest.substring(s);
	int at = auth.lastIndexOf('@');
	if (at >= 0) {
	    String ui = auth.substring(0, at);
	    auth = auth.substring(at + 1);
	    int p = ui.indexOf(':');
	    user = dec(p < 0 ? ui : ui.substring(0, p));
	    if (p >= 0)
		password = dec(ui.substring(p + 1));
	}
	int p = auth.lastIndexOf(':');
	if (p >= 0 && auth.indexOf(']', p) < 0) {
	    try {
		port = Integer.parseInt(auth.substring(p + 1));
	    } catch (NumberFormatException e) {
		throw new IllegalArgumentException("invalid port: " + spec);
	    }
	    auth = auth.substring(0, p);
	}
	host = auth.length() > 0 ? auth : null;
    }

    public QURL(String protocol, String host, String file) {
	this.protocol = protocol;
	this.host = host;
	this.file = file == null ? "" : file;
    }

    public String getProtocol() { return protocol; }
    public String getHost() { return host; }
    public int getPort() { return port; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    /** The path (and query) part: relative or absolute for a file: URL, e.g. the DN for ldap */
    public String getFile() { return file; }

    /**
     * @exception MalformedURLException Java has no handler for the protocol
     */
    public URL toURL() throws MalformedURLException {
	return new URL(toExternalForm());
    }

    public String toExternalForm() {
	StringBuffer s = new StringBuffer(protocol).append(':');
	if (host != null || user != null) {
	    s.append("//");
	    if (user != null) {
		s.append(enc(user));
		if (password != null)
		    s.append(':').append(enc(password));
		s.append('@');
	    }
	    if (host != null)
		s.append(host);
	    if (port != -1)
		s.append(':').append(port);
	}
	return s.append(file).toString();
    }

    public String toString() {
	return toExternalForm();
    }

    private static String enc(String s) {
	try {
	    return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	} catch (UnsupportedEncodingException e) {
	    return s;
	}
    }

    private static String dec(String s) {
	try {
	    return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	} catch (Exception e) {
	    return s;
	}
    }
}
