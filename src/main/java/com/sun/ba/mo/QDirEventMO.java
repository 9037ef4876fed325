package com.sun.ba.mo;

import com.sun.ba.events.QDirEvent;

import java.util.EventObject;

/**
 * Wraps a QDirEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QDirListenerStub).
 */
public class QDirEventMO extends EventObject {

    private QDirEvent evt;
    private QDirEventMO evtmo;
    private String handlerName;

    public QDirEventMO(Object source, QDirEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QDirEventMO(Object source, QDirEventMO evtmo, String handlerName) {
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
    public QDirEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
