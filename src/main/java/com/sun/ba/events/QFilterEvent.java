package com.sun.ba.events;

import com.sun.ba.common.QClass;
import com.sun.ba.common.QFilter;

import java.util.EventObject;

/**
 * QFilterEvent is the event object used to signal an event concerning a QFilter instance
 *
 */
public class QFilterEvent extends EventObject {

    /**
     * target and filter are kept as given and may be null.
     */
    private QClass target;
    private QFilter filter;
    /**
     * Evaluated per instance on the runtime class, so subclasses report their own name.
     */
    private String eventName = getClass().getName();
  
    /**
     * Constructs an instance of QFilterEvent with the source, target object,
     * and the filter object.
     *
     * @param source        the Object that generated the event
     * @param target        the target class instance
     * @param filter        the filter instance
     */
    public QFilterEvent(Object source, QClass target, QFilter filter) {
	super(source);
	this.target = target;
	this.filter = filter;
    }

    /**
     * Returns the target class instance
     * @return the target class instance
     */
    public QClass getTarget() {
	return target;
    }

    /**
     * Returns the filter instance
     * @return the filter instance
     */
    public QFilter getFilter() {
	return filter;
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
	// source is EventObject's transient field. After deserialization it prints as null.
	return eventName + "[source=" + source + 
	    ", target=" + target +
	    ", filter=" + filter + "]";
    }
}
