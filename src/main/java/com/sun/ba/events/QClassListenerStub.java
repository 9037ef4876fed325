package com.sun.ba.events;

import com.sun.ba.mo.QClassEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QClassListenerStub defines the stub class for QClassListener 
 * implementation that runs inside of an agent framework.
 */
public class QClassListenerStub implements QClassListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QClassListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QClassListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QClassListener interface method, handleQClassEvent(QClassEvent),
     * to send the event back to the model object
     * @param evt the QClassEvent used to signal event notifications
     */
    public void handleQClassEvent (QClassEvent evt) {
	// Wraps the event with this stub as source and the handler name as a string, then forwards it
	// to the model object named by mo.
	QClassEventMO evtmo = new QClassEventMO(this, evt, "handleQClassEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Send failures are only logged. The caller never sees them, so delivery is best effort.
	    Debug.printException(e);
	}
    }

    /**
     * Overload for an event that is already wrapped. It is wrapped again with this stub as source
     * and sent to the same model object.
     */
    public void handleQClassEvent(QClassEventMO evtmo) {
	QClassEventMO evtmo2 = new QClassEventMO(this, evtmo, "handleQClassEvent");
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
	return o instanceof QClassListenerStub && mo.equals(((QClassListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
