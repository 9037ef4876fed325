package com.sun.ba.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

/**
 * A host in a filter: "any", a dotted address, address/prefix, or a
 * host, network or group name resolved through a QResolver.
 */
public class QHost implements Serializable, Cloneable {

    private String name;
    private byte[][] addresses = new byte[0][];
    private byte[][] masks = new byte[0][];
    private boolean resolved;

    public QHost(String text) {
	name = text.trim();
	if ("any".equals(name))
	    resolved = true;
	else {
	    byte[][] am = parseAddress(name);
	    if (am != null)
		setAddresses(new byte[][] {am[0]}, new byte[][] {am[1]});
	}
    }

    public String getName() {
	return name;
    }

    /** Number of addresses; 0 = any (or not resolved yet). */
    public int getNbAddresses() {
	return addresses.length;
    }

    public byte[] getAddress(int i) {
	return addresses[i];
    }

    public byte[] getMask(int i) {
	return masks[i];
    }

    public boolean isAny() {
	return "any".equals(name);
    }

    private void setAddresses(byte[][] a, byte[][] m) {
	addresses = a;
	masks = m;
	resolved = true;
    }

    /**
     * Resolves the name: a group of conf, else a host name, else a network
     * name. Returns false if the name is unknown.
     */
    boolean resolve(QResolver r, QConfiguration conf) {
	if (resolved)
	    return true;
	QGroup g = conf == null ? null : conf.getGroup(name);
	if (g != null) {
	    Vector a = new Vector(), m = new Vector();
	    boolean ok = true;
	    for (int i = 0; i < g.getNbHosts(); i++) {
		QHost h = g.getHost(i);
		if (h.getName().equals(name) || !h.resolve(r, null))
		    ok = false;
		else
		    for (int j = 0; j < h.getNbAddresses(); j++) {
			a.addElement(h.getAddress(j));
			m.addElement(h.getMask(j));
		    }
	    }
	    if (ok) {
		byte[][] aa = new byte[a.size()][], mm = new byte[m.size()][];
		a.copyInto(aa);
		m.copyInto(mm);
		setAddresses(aa, mm);
	    }
	    return ok;
	}
	if (r == null)
	    return false;
	byte[] b = r.performResolveHost(name);
	if (b != null) {
	    setAddresses(new byte[][] {b}, new byte[][] {prefixMask(32)});
	    return true;
	}
	b = r.performResolveNetwork(name);
	if (b != null) {
	    int bits = 32;
	    while (bits > 0 && b[bits/8 - 1] == 0)
		bits -= 8;
	    setAddresses(new byte[][] {b}, new byte[][] {prefixMask(bits)});
	    return true;
	}
	return false;
    }

    /** Parses "a.b.c.d" or "a.b.c.d/n" into address and mask; null if not one. */
    static byte[][] parseAddress(String s) {
	int bits = 32;
	int slash = s.indexOf('/');
	try {
	    if (slash != -1) {
		bits = Integer.parseInt(s.substring(slash+1));
		s = s.substring(0, slash);
		if (bits < 0 || bits > 32)
		    return null;
	    }
	    String[] p = s.split("\\.", -1);
	    if (p.length != 4)
		return null;
	    byte[] a = new byte[4];
	    for (int i = 0; i < 4; i++) {
		if (p[i].length() == 0 || p[i].length() > 3 || !Character.isDigit(p[i].charAt(0)))
		    return null;
		int v = Integer.parseInt(p[i]);
		if (v > 255)
		    return null;
		a[i] = (byte) v;
	    }
	    byte[] m = prefixMask(bits);
	    for (int i = 0; i < 4; i++)
		a[i] &= m[i];
	    return new byte[][] {a, m};
	}
	catch (NumberFormatException e) {
	    return null;
	}
    }

    static byte[] prefixMask(int bits) {
	int m = bits == 0 ? 0 : -1 << (32 - bits);
	return new byte[] {(byte)(m >>> 24), (byte)(m >>> 16), (byte)(m >>> 8), (byte) m};
    }

    /**
     * Equal to a host of the same name (and same addresses when both are
     * resolved), or to a String holding its name.
     */
    public boolean equals(Object o) {
	if (o instanceof String)
	    return name.equals(o);
	if (!(o instanceof QHost))
	    return false;
	QHost h = (QHost) o;
	if (!name.equals(h.name))
	    return false;
	return !resolved || !h.resolved ||
	       (Arrays.deepEquals(addresses, h.addresses) && Arrays.deepEquals(masks, h.masks));
    }

    public int hashCode() {
	return name.hashCode();
    }

    public Object clone() {
	try {
	    return super.clone();
	}
	catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    public String toString() {
	return name;
    }
}
