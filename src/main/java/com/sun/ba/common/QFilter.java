package com.sun.ba.common;

import java.io.Serializable;
import java.util.Vector;

/**
 * A filter: local and remote hosts (null = any) and services.
 * Its handle is set by the driver (65535 = none yet); its reference
 * count is the number of classes of a configuration holding it.
 */
public class QFilter implements Serializable, Cloneable {

    private String name;
    private QHost local;
    private QHost remote;
    private Vector services = new Vector();
    private int handle = 65535;
    private int refCount;

    public QFilter() {
    }

    public QFilter(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    public QHost getLocal() {
	return local;
    }

    public void setLocal(QHost local) {
	this.local = local == null || local.isAny() ? null : local;
    }

    public QHost getRemote() {
	return remote;
    }

    public void setRemote(QHost remote) {
	this.remote = remote == null || remote.isAny() ? null : remote;
    }

    public void addService(QService s) {
	services.addElement(s);
    }

    public int getNbServices() {
	return services.size();
    }

    public QService getService(int i) {
	return (QService) services.elementAt(i);
    }

    void setService(int i, QService s) {
	services.setElementAt(s, i);
    }

    public int getHandle() {
	return handle;
    }

    public void setHandle(int handle) {
	this.handle = handle;
    }

    /** Number of classes holding this filter. */
    public int getRefCount() {
	return refCount;
    }

    void addRef(int n) {
	refCount += n;
    }

    /** Takes the name, hosts and services of fl, keeping its own handle and references. */
    void copyFrom(QFilter fl) {
	name = fl.name;
	local = fl.local;
	remote = fl.remote;
	services = (Vector) fl.services.clone();
    }

    public boolean equals(Object o) {
	if (!(o instanceof QFilter))
	    return false;
	QFilter f = (QFilter) o;
	return QService.eq(name, f.name) && QService.eq(local, f.local) &&
	       QService.eq(remote, f.remote) && services.equals(f.services);
    }

    public int hashCode() {
	return name == null ? 0 : name.hashCode();
    }

    /** A copy with no handle and no references. */
    public Object clone() {
	try {
	    QFilter f = (QFilter) super.clone();
	    f.services = (Vector) services.clone();
	    f.handle = 65535;
	    f.refCount = 0;
	    return f;
	}
	catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    public String toString() {
	StringBuffer b = new StringBuffer("filter " + name + " (local " + (local == null ? "any" : local.getName()) +
					  ", remote " + (remote == null ? "any" : remote.getName()) + ", services");
	for (int i = 0; i < services.size(); i++)
	    b.append(" " + getService(i).getName());
	return b.append(")").toString();
    }
}
