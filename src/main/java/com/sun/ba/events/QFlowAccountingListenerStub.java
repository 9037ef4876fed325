package com.sun.ba.events;

import com.sun.ba.mo.QFlowAccountingEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QFlowAccountingListenerStub defines the stub class for QFlowAccountingListener 
 * implementation that runs inside of an agent framework.
 */
public class QFlowAccountingListenerStub implements QFlowAccountingListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QFlowAccountingListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QFlowAccountingListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QFlowAccountingListener interface method,
     * handleQFlowAccountingEvent(QFlowAccountingEvent),
     * to send the event back to the model object
     * @param evt the QFlowAccountingEvent used to signal event notifications
     */
    public void handleQFlowAccountingEvent (QFlowAccountingEvent evt) {
	// Wraps the accounting event with this stub as source and the handler name, and sends it to
	// the model object identified by mo.
	QFlowAccountingEventMO evtmo = new QFlowAccountingEventMO(this, evt, "handleQFlowAccountingEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Exceptions from sendEvent are logged and dropped, so a failed delivery does not reach
	    // the code that raised the event.
	    Debug.printException(e);
	}
    }

    /**
     * An event arriving already wrapped is nested in a fresh wrapper whose source is this stub,
     * then forwarded to mo.
     */
    public void handleQFlowAccountingEvent(QFlowAccountingEventMO evtmo) {
	QFlowAccountingEventMO evtmo2 = new QFlowAccountingEventMO(this, evtmo, "handleQFlowAccountingEvent");
	try {
	    cmf.sendEvent(evtmo2, mo);
	} catch (Exception e) {
	    Debug.printException(e);
	}
    }

    /**
     * A stub sent again through an adaptor arrives as another object: stubs for the same model
     * object are the same listener, so that it can be removed and is not added twice.
     */
    public boolean equals(Object o) {
	return o instanceof QFlowAccountingListenerStub && mo.equals(((QFlowAccountingListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
