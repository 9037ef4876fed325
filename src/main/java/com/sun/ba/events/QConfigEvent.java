package com.sun.ba.events;

import com.sun.ba.common.QURL;

import java.util.EventObject;

/**
 * QConfigEvent is the event class which encapsulates the URL referencing the 
 * new configuration document.
 */
public class QConfigEvent extends EventObject
{
    // The URL of the new configuration 
    QURL configURL;
    /**
     * Taken from the runtime class, so QRestartEvent reports its own name.
     */
    private String eventName = getClass().getName();
  
    /**
     * Constructs a QConfigEvent with a QURL to the new configuration
     * document.
     *
     * @param source         the Object that generated the event
     * @param newConfigURL   A URL to the new configuration document.
     */
    public QConfigEvent(Object source, QURL newConfigURL) {
	super(source);
	// A null URL is allowed. With an Integer source, QRestartThread then opens a named pipe before
	// restarting.
	this.configURL = newConfigURL;
    }

    /**
     * Gets the URL of the new configuration document.
     * 
     * @return A URL.
     */
    public QURL getConfigURL() {
	return configURL;
    }

    /**
     * Returns the event name.
     * @return the name of the event class
     */
    public String getEventName() {
	return eventName;
    }

    public String toString() {
	// source is transient in EventObject and prints null after deserialization.
	return eventName + "[source=" + source + ", configURL=" + configURL + "]";
    }	
}
