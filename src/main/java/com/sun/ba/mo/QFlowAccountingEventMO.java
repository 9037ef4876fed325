package com.sun.ba.mo;

import com.sun.ba.events.QFlowAccountingEvent;

import java.util.EventObject;

/**
 * Wraps a QFlowAccountingEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QFlowAccountingListenerStub).
 */
public class QFlowAccountingEventMO extends EventObject {

    private QFlowAccountingEvent evt;
    private QFlowAccountingEventMO evtmo;
    private String handlerName;

    public QFlowAccountingEventMO(Object source, QFlowAccountingEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QFlowAccountingEventMO(Object source, QFlowAccountingEventMO evtmo, String handlerName) {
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
    public QFlowAccountingEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
