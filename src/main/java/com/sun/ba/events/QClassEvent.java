package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;

import java.util.EventObject;

/**
 * The QClassEvent class is the event object used to signal an event
 * concerning a QClass instance.
 *
 */
public class QClassEvent extends EventObject {

    /**
     * target and clname are kept as given. Either may be null, and toString then prints "null".
     */
    private QClass target;
    private QClassName clname;
    /**
     * Evaluated per instance on the runtime class, so a subclass reports its own name.
     */
    private String eventName = getClass().getName();
  
    /**
     * Constructs an instance of QClassEvent with the source, clname object,
     * and the target object.
     *
     * @param source        the event source
     * @param clname        the class name associated with this event notification
     * @param target        the target class instance
     */
    public QClassEvent(Object source, QClassName clname, QClass target) {
	super(source);
	this.target = target;
	this.clname = clname;
    }

    /**
     * Returns the target class instance
     * @return the target class instance
     */
    public QClass getTarget() {
	return target;
    }

    /**
     * Returns the class name of the target
     * @return the class name of the target
     */
    public QClassName getClassName() {
	return clname;
    }

    /**
     * Returns the name of the event
     * @return the name of the event
     */
    public String getEventName() {
	return eventName;
    }

    /**
     * Returns a string representation of the event
     * @return a string representation of the event
     */
    public String toString() {
	// source is EventObject's transient field, so a deserialized event prints null here.
	return eventName + "[source=" + source + 
	    ", clname=" + clname +
	    ", target=" + target + "]";
    }
}
