package com.sun.ba.common;

import java.net.InetAddress;

/**
 * A QoS interface: a network interface in one direction, its rate and
 * the root of its class tree. Its handle is set by the driver.
 */
public class QInterface extends ClassParent {

    private QIfName ifName;
    private int rate;
    private byte activate = 1;
    private boolean defaultClass;
    private String network;
    private int handle = 65535;
    private InetAddress ifAddress;
    // true once in a configuration: its classes count in filter references
    private transient boolean counted;

    public QInterface() {
    }

    public QInterface(QIfName ifName) {
	this.ifName = ifName;
    }

    /** The network interface name, e.g. "lo". */
    public String getName() {
	return ifName.getName();
    }

    public QIfName getIfName() {
	return ifName;
    }

    public QClassName getDName() {
	return new QClassName(ifName, "root");
    }

    public QInterface getInterface() {
	return this;
    }

    boolean isCounted() {
	return counted;
    }

    void setCounted(boolean b) {
	if (b == counted)
	    return;
	counted = b;
	for (int i = 0; i < getNbClasses(); i++)
	    getClass(i).count(b ? 1 : -1);
    }

    /** Rate in bits per second. */
    public int getRate() {
	return rate;
    }

    public void doSetRate(int rate) {
	this.rate = rate;
    }

    /** 1 = active, 0 = not. */
    public byte getActivate() {
	return activate;
    }

    public void setActivate(byte activate) {
	this.activate = activate;
    }

    public boolean isDefaultClass() {
	return defaultClass;
    }

    public void setDefaultClass(boolean defaultClass) {
	this.defaultClass = defaultClass;
    }

    /** The network interface under an IP-transparent interface, else null. */
    public String getNetwork() {
	return network;
    }

    public void setNetwork(String network) {
	this.network = network;
    }

    public boolean isTrans() {
	return network != null;
    }

    public int getHandle() {
	return handle;
    }

    public void setHandle(int handle) {
	this.handle = handle;
    }

    public void setIfAddress(InetAddress ifAddress) {
	this.ifAddress = ifAddress;
    }

    /** Same interface name and direction. */
    public boolean equals(Object o) {
	return o instanceof QInterface && QService.eq(ifName, ((QInterface) o).ifName);
    }

    public int hashCode() {
	return ifName == null ? 0 : ifName.hashCode();
    }

    public Object clone() {
	QInterface c = (QInterface) super.clone();
	c.counted = false;
	return c;
    }

    public String toString() {
	return "interface " + ifName + " (rate " + rate + ", handle " + handle + ")";
    }
}
