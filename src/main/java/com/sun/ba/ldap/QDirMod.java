package com.sun.ba.ldap;

import java.io.Serializable;

import javax.naming.directory.Attribute;

/**
 * One modification of an LDAP modify request: the operation (MOD_ADD, MOD_DELETE or
 * MOD_REPLACE) and the attribute with its values.
 */
public class QDirMod implements QDirCst, Serializable {

    private int operation;
    private Attribute attr;

    public QDirMod(int operation, Attribute attr) {
	this.operation = operation;
	this.attr = attr;
    }

    public int getOperation() {
	return operation;
    }

    public Attribute getAttribute() {
	return attr;
    }

    public String toString() {
	String op = operation == MOD_ADD ? "add" : operation == MOD_DELETE ? "delete"
	    : operation == MOD_REPLACE ? "replace" : "op " + operation;
	return op + " " + attr;
    }
}
