package com.sun.ba.common;

import java.util.Vector;

/**
 * A vector of named configuration elements (classes, filters, services,
 * groups, interfaces), found by name. A QClassName key finds a class by
 * its distinguished name; one without interface by class name only.
 */
public class List extends Vector {

    public List() {
    }

    /**
     * Returns the index of the element named by key, or -1.
     * A key that is neither a String nor a QClassName is found by equals.
     */
    public synchronized int find(Object key) {
	if (!(key instanceof String) && !(key instanceof QClassName))
	    return indexOf(key);
	for (int i = 0; i < elementCount; i++) {
	    Object o = elementData[i];
	    if (key instanceof QClassName) {
		QClassName k = (QClassName) key;
		QClassName n = o instanceof ClassParent ? ((ClassParent) o).getDName() :
			       o instanceof QClassName ? (QClassName) o : null;
		if (n != null && (k.getIfaceName() == null ?
				  k.getClassName().equals(n.getClassName()) : k.equals(n)))
		    return i;
	    }
	    else if (key.equals(nameOf(o)))
		return i;
	}
	return -1;
    }

    /** Returns the element named by key, or null. */
    public synchronized Object get(Object key) {
	int i = find(key);
	return i == -1 ? null : elementData[i];
    }

    /** Removes the element named by key (or equal to it). */
    public synchronized boolean remove(Object key) {
	int i = find(key);
	if (i == -1)
	    return false;
	removeElementAt(i);
	return true;
    }

    /** Returns a plain copy of this list. */
    public synchronized Vector cloneVector() {
	return new Vector(this);
    }

    static String nameOf(Object o) {
	if (o instanceof QClass)
	    return ((QClass) o).getName();
	if (o instanceof QFilter)
	    return ((QFilter) o).getName();
	if (o instanceof QService)
	    return ((QService) o).getName();
	if (o instanceof QGroup)
	    return ((QGroup) o).getName();
	if (o instanceof QInterface)
	    return ((QInterface) o).getIfName().toString();
	if (o instanceof QHost)
	    return ((QHost) o).getName();
	return o == null ? null : o.toString();
    }
}
