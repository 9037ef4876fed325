package com.sun.ba.mo;

import com.sun.ba.events.QClassEvent;

import java.util.EventObject;

/**
 * Wraps a QClassEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QClassListenerStub).
 */
public class QClassEventMO extends EventObject {

    private QClassEvent evt;
    private QClassEventMO evtmo;
    private String handlerName;

    public QClassEventMO(Object source, QClassEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QClassEventMO(Object source, QClassEventMO evtmo, String handlerName) {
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
    public QClassEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
