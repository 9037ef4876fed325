package com.sun.ba.events;

import com.sun.ba.mo.QFilterEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QFilterListenerStub defines the stub class for QFilterListener 
 * implementation that runs inside of an agent framework.
 */
public class QFilterListenerStub implements QFilterListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QFilterListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QFilterListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QFilterListener interface method, handleQFilterEvent(QFilterEvent),
     * to send the event back to the model object
     * @param evt the QFilterEvent used to signal event notifications
     */
    public void handleQFilterEvent (QFilterEvent evt) {
	// The event is wrapped with this stub as source and the handler name, then sent to the model
	// object named by mo.
	QFilterEventMO evtmo = new QFilterEventMO(this, evt, "handleQFilterEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Send failures are only logged. The caller is never told, so delivery is best effort.
	    Debug.printException(e);
	}
    }

    /**
     * An already wrapped event is wrapped once more with this stub as source and sent to the same
     * mo.
     */
    public void handleQFilterEvent(QFilterEventMO evtmo) {
	QFilterEventMO evtmo2 = new QFilterEventMO(this, evtmo, "handleQFilterEvent");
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
	return o instanceof QFilterListenerStub && mo.equals(((QFilterListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
