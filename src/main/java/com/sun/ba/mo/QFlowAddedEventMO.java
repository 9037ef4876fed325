package com.sun.ba.mo;

import com.sun.ba.events.QFlowAddedEvent;

import java.util.EventObject;

/**
 * Wraps a QFlowAddedEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QFlowAddedListenerStub).
 */
public class QFlowAddedEventMO extends EventObject {

    private QFlowAddedEvent evt;
    private QFlowAddedEventMO evtmo;
    private String handlerName;

    public QFlowAddedEventMO(Object source, QFlowAddedEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QFlowAddedEventMO(Object source, QFlowAddedEventMO evtmo, String handlerName) {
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
    public QFlowAddedEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
