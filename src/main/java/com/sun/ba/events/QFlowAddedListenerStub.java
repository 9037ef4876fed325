package com.sun.ba.events;

import com.sun.ba.mo.QFlowAddedEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QFlowAddedListenerStub defines the stub class for QFlowAddedListener 
 * implementation that runs inside of an agent framework.
 */
public class QFlowAddedListenerStub implements QFlowAddedListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QFlowAddedListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QFlowAddedListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QFlowAddedListener interface method, handleQFlowAddedEvent(QFlowAddedEvent),
     * to send the event back to the model object
     * @param evt the QFlowAddedEvent used to signal event notifications
     */
    public void handleQFlowAddedEvent (QFlowAddedEvent evt) {
	// The event is wrapped with this stub as source and the handler name, then sent to the model
	// object named by mo.
	QFlowAddedEventMO evtmo = new QFlowAddedEventMO(this, evt, "handleQFlowAddedEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Any send failure is only logged. The notifier does not learn that delivery failed.
	    Debug.printException(e);
	}
    }

    /**
     * An already wrapped event is placed inside a new wrapper with this stub as source and sent to
     * the same mo.
     */
    public void handleQFlowAddedEvent(QFlowAddedEventMO evtmo) {
	QFlowAddedEventMO evtmo2 = new QFlowAddedEventMO(this, evtmo, "handleQFlowAddedEvent");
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
	return o instanceof QFlowAddedListenerStub && mo.equals(((QFlowAddedListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
