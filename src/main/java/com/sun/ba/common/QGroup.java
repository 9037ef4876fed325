/*
 * A named, ordered list of QHost entries that QHost.resolve looks up by name in a configuration,
 * merging the addresses and masks of each member. Equality compares the name and the host list in
 * order; the hash uses only the name.
 */
package com.sun.ba.common;

import java.io.Serializable;
import java.util.Vector;

/**
 * A named group of hosts, usable as a host in filters.
 */
public class QGroup implements Serializable, Cloneable {

    private String name;
    private Vector hosts = new Vector();

    public QGroup() {
    }

    public QGroup(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public void addHost(QHost host) {
	hosts.addElement(host);
    }

    public int getNbHosts() {
	return hosts.size();
    }

    public QHost getHost(int i) {
	return (QHost) hosts.elementAt(i);
    }

    public boolean equals(Object o) {
	// Host order counts, so the same hosts listed in another order are not equal.
	return o instanceof QGroup && QService.eq(name, ((QGroup) o).name) &&
	       hosts.equals(((QGroup) o).hosts);
    }

    public int hashCode() {
	return name == null ? 0 : name.hashCode();
    }

    public String toString() {
	return "group " + name + " " + hosts;
    }
}
