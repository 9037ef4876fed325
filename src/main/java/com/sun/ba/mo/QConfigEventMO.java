package com.sun.ba.mo;

import com.sun.ba.events.QConfigEvent;

import java.util.EventObject;

/**
 * Wraps a QConfigEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QConfigListenerStub).
 */
public class QConfigEventMO extends EventObject {

    private QConfigEvent evt;
    private QConfigEventMO evtmo;
    private String handlerName;

    public QConfigEventMO(Object source, QConfigEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QConfigEventMO(Object source, QConfigEventMO evtmo, String handlerName) {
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
    public QConfigEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
