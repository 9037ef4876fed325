package com.sun.ba.mo;

import com.sun.ba.events.QStatsResetEvent;

import java.util.EventObject;

/**
 * Wraps a QStatsResetEvent, or an earlier wrapper of one, with the name of the handler
 * that the framework calls on the model object (see QStatsResetListenerStub).
 */
public class QStatsResetEventMO extends EventObject {

    private QStatsResetEvent evt;
    private QStatsResetEventMO evtmo;
    private String handlerName;

    public QStatsResetEventMO(Object source, QStatsResetEvent evt, String handlerName) {
	super(source);
	this.evt = evt;
	this.handlerName = handlerName;
    }

    public QStatsResetEventMO(Object source, QStatsResetEventMO evtmo, String handlerName) {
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
    public QStatsResetEvent getEvent() {
	return (evt != null || evtmo == null) ? evt : evtmo.getEvent();
    }
}
