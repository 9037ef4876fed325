/*
 * A protocol and port ranges, each kept as given text beside parsed numbers. Numbers are parsed
 * when set; names wait until resolve is called with a QResolver, which fills them in and writes
 * what it cannot resolve or finds out of range into an error list.
 */
package com.sun.ba.common;

import java.io.Serializable;
import java.util.Vector;

/**
 * A service: a protocol and optional port ranges. Protocol and port names
 * are resolved through a QResolver; numbers are known at once.
 */
public class QService implements Serializable, Cloneable {

    private String name;
    private String protocol;
    /**
     * -1 means not known yet: setProtocol stores 0 for "any" or the parsed number, and resolve
     * fills in names.
     */
    private int protocolNumber = -1;
    /**
     * ports, lows and highs stay parallel by index; a low of -1 marks a port text not resolved
     * yet.
     */
    private Vector ports = new Vector();	// port texts: "80", "http", "1000-2000"
    private int[] lows = new int[0];
    private int[] highs = new int[0];

    public QService() {
    }

    public QService(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    /** The protocol as given: a name, a number, or null if not set. */
    public String getProtocol() {
	return protocol;
    }

    public void setProtocol(String protocol) {
	this.protocol = protocol;
	protocolNumber = -1;
	// Any other name leaves -1 so resolve can look it up later.
	if ("any".equals(protocol))
	    protocolNumber = 0;
	else if (protocol != null && isNumber(protocol))
	    protocolNumber = Integer.parseInt(protocol);
    }

    /** Protocol number; 0 = any. */
    public int getProtocolNumber() {
	// A protocol not resolved yet reads as 0, the same as any.
	return protocolNumber < 0 ? 0 : protocolNumber;
    }

    public void addPort(int low, int high) {
	// Stores the same text form as addPort(String), e.g. (80, 80) gives "80" and (1000, 2000)
	// gives "1000-2000", so equals and getPortText agree.
	ports.addElement(low == high ? ""+low : low+"-"+high);
	lows = append(lows, low);
	highs = append(highs, high);
    }

    /** Adds a port, a port name or a range "low-high" to resolve later. */
    public void addPort(String text) {
	ports.addElement(text);
	// No resolver here, so only numbers and numeric ranges get values now; names store -1 in both
	// arrays.
	int[] r = parsePort(text, null);
	lows = append(lows, r == null ? -1 : r[0]);
	highs = append(highs, r == null ? -1 : r[1]);
    }

    public int getNbPorts() {
	return ports.size();
    }

    public String getPortText(int i) {
	return (String) ports.elementAt(i);
    }

    public int getPortLow(int i) {
	return lows[i];
    }

    public int getPortHigh(int i) {
	return highs[i];
    }

    /**
     * Resolves the protocol and port names; reports what cannot be
     * resolved or is out of range into errors (if not null).
     */
    void resolve(QResolver r, QExceptionList errors) {
	if (protocol == null) {
	    if (errors != null)
		errors.printf("Service {0}: no protocol specified.\n", name);
	}
	else if (protocolNumber < 0) {
	    // The returned byte is masked with 0xff, so a value that is negative as a signed byte,
	    // e.g. -124, becomes 132.
	    try {
		if (r != null)
		    protocolNumber = r.performResolveProtocol(protocol) & 0xff;
		else if (errors != null)
		    errors.printf("Service {0}: unknown protocol {1}\n", name, protocol);
	    }
	    catch (IllegalArgumentException e) {
		if (errors != null)
		    errors.printf("Service {0}: unknown protocol {1}\n", name, protocol);
	    }
	}
	else if (protocolNumber > 255 && errors != null)
	    errors.printf("Service {0}: invalid protocol number {1}\n", name, protocol);
	for (int i = 0; i < ports.size(); i++) {
	    // Only entries still at -1 are parsed again, now with the resolver.
	    if (lows[i] < 0) {
		int[] p = parsePort(getPortText(i), r);
		if (p != null) {
		    lows[i] = p[0];
		    highs[i] = p[1];
		}
	    }
	    // Without an error list the loop only resolves and checks nothing.
	    if (errors == null)
		continue;
	    // An unresolved port stays -1; a range fails when low exceeds high or high exceeds 65535,
	    // e.g. "2000-1000".
	    if (lows[i] < 0)
		errors.printf("Service {0}: unknown port {1}\n", name, getPortText(i));
	    else if (lows[i] > highs[i] || highs[i] > 65535)
		errors.printf("Service {0}: invalid port range {1}\n", name, getPortText(i));
	}
    }

    /** Parses a port text into {low, high}; null if a name is unknown. */
    private static int[] parsePort(String text, QResolver r) {
	int dash = text.indexOf('-');
	// A plain number gives a one-port range, e.g. "80" gives {80, 80}.
	if (isNumber(text))
	    return new int[] {Integer.parseInt(text), Integer.parseInt(text)};
	// dash > 0 keeps a leading dash from being read as a range; "1000-2000" gives {1000, 2000}.
	if (dash > 0 && isNumber(text.substring(0, dash)) && isNumber(text.substring(dash+1)))
	    return new int[] {Integer.parseInt(text.substring(0, dash)),
			      Integer.parseInt(text.substring(dash+1))};
	if (r == null)
	    return null;
	// The whole text is tried as a service name before splitting, so a name that contains a dash
	// resolves as one name.
	int p = r.performResolveService(text);
	if (p >= 0)
	    return new int[] {p, p};
	// Otherwise each side is resolved on its own, the low from the left side and the high from the
	// right.
	if (dash > 0) {
	    int[] l = parsePort(text.substring(0, dash), r);
	    int[] h = parsePort(text.substring(dash+1), r);
	    if (l != null && h != null)
		return new int[] {l[0], h[1]};
	}
	return null;
    }

    static boolean isNumber(String s) {
	// At most nine digits, so Integer.parseInt cannot overflow; the empty string is not a number.
	if (s.length() == 0 || s.length() > 9)
	    return false;
	for (int i = 0; i < s.length(); i++)
	    if (!Character.isDigit(s.charAt(i)))
		return false;
	return true;
    }

    private static int[] append(int[] a, int v) {
	int[] b = new int[a.length+1];
	System.arraycopy(a, 0, b, 0, a.length);
	b[a.length] = v;
	return b;
    }

    public boolean equals(Object o) {
	if (!(o instanceof QService))
	    return false;
	QService s = (QService) o;
	// Compares the texts as given, not the resolved numbers.
	return eq(name, s.name) && eq(protocol, s.protocol) && ports.equals(s.ports);
    }

    static boolean eq(Object a, Object b) {
	return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
	return name == null ? 0 : name.hashCode();
    }

    public Object clone() {
	try {
	    QService s = (QService) super.clone();
	    s.ports = (Vector) ports.clone();
	    // The arrays are copied so that resolving a clone leaves the original's numbers unchanged.
	    s.lows = lows.clone();
	    s.highs = highs.clone();
	    return s;
	}
	catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    public String toString() {
	return "service " + name + " (protocol " + protocol + ", ports " + ports + ")";
    }
}
