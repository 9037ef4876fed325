package com.sun.ba.events;

import com.sun.ba.mo.QStatsResetEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QStatsResetListenerStub defines the stub class for QStatsResetListener 
 * implementation that runs inside of an agent framework.
 */
public class QStatsResetListenerStub implements QStatsResetListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QStatsResetListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QStatsResetListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QStatsResetListener interface method,
     * handleQStatsResetEvent(QStatsResetEvent),
     * to send the event back to the model object
     * @param evt the QStatsResetEvent used to signal event notifications
     */
    public void handleQStatsResetEvent (QStatsResetEvent evt) {
	// Wraps the reset event with this stub as source and the handler name, then sends it to the
	// model object named by mo.
	QStatsResetEventMO evtmo = new QStatsResetEventMO(this, evt, "handleQStatsResetEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Delivery errors are logged and swallowed. The caller gets no signal that the reset event
	    // was lost.
	    Debug.printException(e);
	}
    }

    /**
     * An event that is already wrapped is wrapped again with this stub as source and forwarded to
     * the same model object.
     */
    public void handleQStatsResetEvent(QStatsResetEventMO evtmo) {
	QStatsResetEventMO evtmo2 = new QStatsResetEventMO(this, evtmo, "handleQStatsResetEvent");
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
	return o instanceof QStatsResetListenerStub && mo.equals(((QStatsResetListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
