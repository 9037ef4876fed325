/*
 * Holds one flow of a class: its class name, source and destination address bytes, protocol,
 * ports, byte and packet counters, and a first-seen time in milliseconds. Identity is the class
 * name plus the 5-tuple only, so equals and hashCode ignore the counters and the time. A later
 * sample of the same flow with new counts therefore finds the earlier one in a hash table.
 * setNumBytes and setNumPackets update the counters in place, and clone gives a copy whose
 * counters change on their own.
 */
package com.sun.ba.stats;

import com.sun.ba.common.QClassName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * A flow seen in a class: its 5-tuple, counters and first-seen time.
 * Two flows are equal when class name and 5-tuple are, so a sample matches the previous one.
 */
public class QFlow implements Serializable, Cloneable {

    private QClassName clname;
    private byte[] srcAddr;
    private byte[] dstAddr;
    private int protocol;
    private int srcPort;
    private int dstPort;
    private int numBytes;
    private int numPackets;
    /**
     * Kept in milliseconds; getFirstSeen builds a new Date on each call.
     */
    private long firstSeen;

    public QFlow(QClassName clname, byte[] srcAddr, byte[] dstAddr, int protocol,
		 int srcPort, int dstPort, int numBytes, int numPackets, long firstSeenMillis) {
	this.clname = clname;
	this.srcAddr = srcAddr;
	this.dstAddr = dstAddr;
	this.protocol = protocol;
	this.srcPort = srcPort;
	this.dstPort = dstPort;
	this.numBytes = numBytes;
	this.numPackets = numPackets;
	this.firstSeen = firstSeenMillis;
    }

    public QClassName getClassName() { return clname; }
    public byte[] getSrcAddr() { return srcAddr; }
    public byte[] getDstAddr() { return dstAddr; }
    public int getProtocol() { return protocol; }
    public int getSrcPort() { return srcPort; }
    public int getDstPort() { return dstPort; }
    public int getNumBytes() { return numBytes; }
    public void setNumBytes(int n) { numBytes = n; }
    public int getNumPackets() { return numPackets; }
    public void setNumPackets(int n) { numPackets = n; }
    public Date getFirstSeen() { return new Date(firstSeen); }

    /**
     * This is a shallow copy: the counters are copied, but the address arrays are shared with the
     * original.
     */
    public Object clone() {
	try {
	    return super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new InternalError(e.toString());
	}
    }

    public boolean equals(Object o) {
	if (!(o instanceof QFlow))
	    return false;
	QFlow f = (QFlow)o;
	// A null class name matches only another null; addresses compare by content, and two null
	// arrays are equal.
	return (clname == null ? f.clname == null : clname.equals(f.clname))
	    && Arrays.equals(srcAddr, f.srcAddr) && Arrays.equals(dstAddr, f.dstAddr)
	    && protocol == f.protocol && srcPort == f.srcPort && dstPort == f.dstPort;
    }

    public int hashCode() {
	// Uses only the fields that equals compares, so equal flows get equal hashes.
	return (clname == null ? 0 : clname.hashCode()) ^ Arrays.hashCode(srcAddr)
	    ^ 31 * Arrays.hashCode(dstAddr) ^ (protocol << 24) ^ (srcPort << 16) ^ dstPort;
    }

    private static String addr(byte[] a) {
	if (a == null)
	    return "any";
	StringBuffer s = new StringBuffer();
	for (int i = 0; i < a.length; i++)
	    s.append(i == 0 ? "" : ".").append(a[i] & 0xff);
	return s.toString();
    }

    public String toString() {
	return clname + " " + addr(srcAddr) + ":" + srcPort + " -> " + addr(dstAddr) + ":" + dstPort
	    + " proto " + protocol + ": bytes=" + numBytes + ", packets=" + numPackets
	    + ", first seen " + getFirstSeen();
    }
}
