package com.sun.ba.events;

import com.sun.ba.common.QSchedulerEntry;
import com.sun.ba.common.QURL;
import com.sun.jaw.impl.agent.services.scheduler.Scheduler;
import com.sun.jaw.impl.agent.services.scheduler.SchedulerEvent;

/**
 * The QSchedulerEvent is a class derived from SchedulerEvent
 * that provides event notifications of time-based events. 
 */
public class QSchedulerEvent extends SchedulerEvent {

    private QSchedulerEntry schedEntry;
    /**
     * Evaluated per instance on the runtime class, so subclasses report their own name.
     */
    private String eventName = getClass().getName();

    /**
     * The scheduler becomes the event source.
     */
    public QSchedulerEvent(Scheduler scheduler, 
			   QSchedulerEntry schedEntry) 
    {
	super(scheduler);
	// schedEntry must be non-null for getConfigURL(), which reads it on every call.
	this.schedEntry = schedEntry;
    }

    /*
     * Returns the URL of the scheduler entry
     */
    public QURL getConfigURL() {
	return schedEntry.getURL();
    }

    /*
     * Returns the scheduler entry of the event
     */
    public QSchedulerEntry getSchedulerEntry() {
	return schedEntry;
    }

    /**
     * Returns the event class name
     */
    public String getEventName() {
	return eventName;
    }   
}
