package com.sun.ba.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * What holds classes: an interface (the root of its tree) or a class.
 */
public abstract class ClassParent implements Serializable, Cloneable {

    protected List classes = new List();

    /** Distinguished name: an interface's is its root, QClassName(ifn, "root"). */
    public abstract QClassName getDName();

    public abstract QIfName getIfName();

    /** The interface at the root of the tree; null for a detached class. */
    public abstract QInterface getInterface();

    /** Number of direct subclasses. */
    public int getNbClasses() {
	return classes.size();
    }

    public QClass getClass(int i) {
	return (QClass) classes.elementAt(i);
    }

    /** All classes below this one, each before its subclasses. */
    public Enumeration enumerate() {
	Vector v = new Vector();
	collect(v);
	return v.elements();
    }

    void collect(Vector v) {
	for (int i = 0; i < classes.size(); i++) {
	    v.addElement(classes.elementAt(i));
	    getClass(i).collect(v);
	}
    }

    /** The class named name in this subtree, or null. */
    QClass findClass(String name) {
	for (int i = 0; i < classes.size(); i++) {
	    QClass cl = getClass(i);
	    if (cl.getName().equals(name))
		return cl;
	    cl = cl.findClass(name);
	    if (cl != null)
		return cl;
	}
	return null;
    }

    /** True when the filters held here count in their reference counts. */
    abstract boolean isCounted();

    /** Inserts cl at index. */
    void insert(QClass cl, int index) {
	classes.insertElementAt(cl, index);
	cl.attach(this);
	if (isCounted())
	    cl.count(1);
    }

    /** Removes the direct subclass cl. */
    void detach(QClass cl) {
	int i = indexOf(cl);
	if (i == -1)
	    return;
	cl.saveNames();
	if (isCounted())
	    cl.count(-1);
	classes.removeElementAt(i);
	cl.attach(null);
    }

    int indexOf(QClass cl) {
	for (int i = 0; i < classes.size(); i++)
	    if (classes.elementAt(i) == cl)
		return i;
	return -1;
    }

    /** A copy of this with copies of all subclasses. */
    public ClassParent cloneSubclasses() {
	ClassParent c = (ClassParent) clone();
	for (int i = 0; i < classes.size(); i++)
	    c.insert((QClass) getClass(i).cloneSubclasses(), i);
	return c;
    }

    /** A copy of this without subclasses. */
    public Object clone() {
	try {
	    ClassParent c = (ClassParent) super.clone();
	    c.classes = new List();
	    return c;
	}
	catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	for (int i = 0; i < classes.size(); i++)
	    getClass(i).link(this);
    }
}
