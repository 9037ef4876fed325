package com.sun.ba.ldap;

import java.io.Serializable;
import java.util.Vector;

import javax.naming.directory.Attributes;

/**
 * A change received on the LDAP port: an entry added, deleted, modified or renamed.
 * The operation is one of ADD_ENTRY, DEL_ENTRY, MOD_ENTRY, MOD_DN (0 until set).
 */
public class QDirRep implements QDirCst, Serializable {

    private int operation;
    private String dn;
    private String newDN;
    private Attributes attributes;
    private Vector mods;

    public void AddEntry(String dn, Attributes attributes) {
	set(ADD_ENTRY, dn);
	this.attributes = attributes;
    }

    public void DelEntry(String dn) {
	set(DEL_ENTRY, dn);
    }

    /**
     * @param mods a Vector of QDirMod
     */
    public void ModEntry(String dn, Vector mods) {
	set(MOD_ENTRY, dn);
	this.mods = mods;
    }

    public void ModDN(String dn, String newDN) {
	set(MOD_DN, dn);
	this.newDN = newDN;
    }

    private void set(int operation, String dn) {
	this.operation = operation;
	this.dn = dn;
	newDN = null;
	attributes = null;
	mods = null;
    }

    public int getOperation() {
	return operation;
    }

    public String getDN() {
	return dn;
    }

    /** The new DN of a MOD_DN change */
    public String getNewDN() {
	return newDN;
    }

    /** The attributes of an ADD_ENTRY change */
    public Attributes getAttributes() {
	return attributes;
    }

    /** The QDirMod Vector of a MOD_ENTRY change */
    public Vector getModifications() {
	return mods;
    }

    public String toString() {
	switch (operation) {
	case ADD_ENTRY:
	    return "add " + dn + "\n" + attributes;
	case DEL_ENTRY:
	    return "delete " + dn;
	case MOD_ENTRY:
	    StringBuffer s = new StringBuffer("modify " + dn);
	    for (int i = 0; i < mods.size(); i++)
		s.append("\n").append(mods.elementAt(i));
	    return s.toString();
	case MOD_DN:
	    return "rename " + dn + " to " + newDN;
	default:
	    return "no change";
	}
    }
}
