/*
 * Identifies a class by the name of its interface together with its own name. Equality and hashing
 * use both parts and accept null in either, so instances can serve as search keys in lists and
 * hash tables. parse and toString convert between this pair and the text form "interface/class".
 */
package com.sun.ba.common;

import java.io.Serializable;

/**
 * Distinguished name of a class: its interface and its name.
 * An interface's root class is named "root".
 */
public class QClassName implements Serializable, Cloneable {

    private QIfName ifn;
    private String className;

    public QClassName(QIfName ifn, String className) {
	this.ifn = ifn;
	this.className = className;
    }

    /**
     * Parses "ifname_in/class" or "ifname_out/class"; null if malformed.
     */
    public static QClassName parse(String text) {
	// The slash must have text on both sides. For "a/b", i is 1 and the class part is "b". The
	// texts "/b" (i is 0), "a/" (i is the last index) and text without any '/' (i is -1) all give
	// null.
	int i = text.indexOf('/');
	if (i <= 0 || i == text.length()-1)
	    return null;
	QIfName ifn = QIfName.parse(text.substring(0, i));
	return ifn == null ? null : new QClassName(ifn, text.substring(i+1));
    }

    public QIfName getIfaceName() {
	return ifn;
    }

    public String getClassName() {
	return className;
    }

    public boolean equals(Object o) {
	if (!(o instanceof QClassName))
	    return false;
	QClassName n = (QClassName) o;
	return (ifn == null ? n.ifn == null : ifn.equals(n.ifn)) &&
	       (className == null ? n.className == null : className.equals(n.className));
    }

    public int hashCode() {
	// XOR of the two hashes, taking 0 for a null part, so names that are equal under equals always
	// hash alike.
	return (ifn == null ? 0 : ifn.hashCode()) ^ (className == null ? 0 : className.hashCode());
    }

    public Object clone() {
	return new QClassName(ifn, className);
    }

    public String toString() {
	return ifn + "/" + className;
    }
}
