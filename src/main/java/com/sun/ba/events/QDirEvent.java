package com.sun.ba.events;

import com.sun.ba.ldap.QDirRep;

import java.util.EventObject;

/**
 * The QDirEvent class provides event notifications concerning a
 * directory representation.
 *
 */
public class QDirEvent extends EventObject {

    /**
     * Stored as given and may be null. There is no eventName or toString override, so
     * EventObject's default text applies.
     */
    private QDirRep target;

    /**
     * Constructs an instance of QDirEvent with the source and target representation
     *
     * @param source       the event source
     * @param target       the target directory representation
     */
    public QDirEvent (Object source, QDirRep target) 
    {
	super(source);
	this.target = target;
    }

    /**
     * Returns the target directory representation
     * @return the target directory representation
     */
    public QDirRep getTarget() {
	return target;
    }
}
