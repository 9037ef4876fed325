/*
 * Names one direction of a network interface, parsed from and printed as text ending in "_in" or
 * "_out"; equality and hash use both the name and the direction.
 */
package com.sun.ba.common;

import java.io.Serializable;

/**
 * Name of a QoS interface: a network interface and a direction.
 */
public class QIfName implements Serializable {

    public static final byte IN = 0;
    public static final byte OUT = 1;

    private String name;
    private byte type;

    public QIfName(String name, byte type) {
	this.name = name;
	this.type = type;
    }

    /**
     * Parses "ifname_in" or "ifname_out"; null if the text is neither.
     */
    public static QIfName parse(String text) {
	// The last underscore is the split, so interface names may hold underscores, e.g. "eth_1_out"
	// gives "eth_1" and OUT.
	int i = text.lastIndexOf('_');
	// Rejects text with no underscore and an empty interface name such as "_in".
	if (i <= 0)
	    return null;
	String dir = text.substring(i+1);
	if ("in".equals(dir))
	    return new QIfName(text.substring(0, i), IN);
	if ("out".equals(dir))
	    return new QIfName(text.substring(0, i), OUT);
	return null;
    }

    public String getName() {
	return name;
    }

    public byte getType() {
	return type;
    }

    public boolean equals(Object o) {
	if (!(o instanceof QIfName))
	    return false;
	QIfName n = (QIfName) o;
	return type == n.type && (name == null ? n.name == null : name.equals(n.name));
    }

    public int hashCode() {
	return (name == null ? 0 : name.hashCode()) + type;
    }

    public String toString() {
	return name + (type == IN ? "_in" : "_out");
    }
}
