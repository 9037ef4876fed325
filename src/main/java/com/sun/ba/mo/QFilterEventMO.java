package com.sun.ba.mo;

import com.sun.ba.events.QFilterEvent;

import java.util.EventObject;

/**
 * Wraps a QFilterEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QFilterListenerStub).
 */
public class QFilterEventMO extends EventObject {

    private QFilterEvent evt;
    private QFilterEventMO evtmo;
    private String handlerName;

    public QFilterEventMO(Object source, QFilterEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QFilterEventMO(Object source, QFilterEventMO evtmo, String handlerName) {
	super(source);
	this.evtmo = evtmo;
	this.handlerName = handlerName;
    }

    /**
     * Returns the name of the handler method to call with this wrapper
     */
    public String getHandlerName() {
	return handlerName;
    }

    /**
     * Returns the wrapped event, looked up through earlier wrappers
     */
    public QFilterEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
