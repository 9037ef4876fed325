package com.sun.ba.stats;

import com.sun.ba.common.QClassName;

import java.io.Serializable;

/**
 * Byte and packet counters of a class (or of an interface root), as read from the driver.
 */
public class QClassStats implements Serializable {

    private QClassName clname;
    private int numBytes;
    private int numPackets;

    public QClassStats(QClassName clname, int numBytes, int numPackets) {
	this.clname = clname;
	this.numBytes = numBytes;
	this.numPackets = numPackets;
    }

    public QClassName getClassName() {
	return clname;
    }

    public int getNumBytes() {
	return numBytes;
    }

    public int getNumPackets() {
	return numPackets;
    }

    public String toString() {
	return clname + ": bytes=" + numBytes + ", packets=" + numPackets;
    }
}
