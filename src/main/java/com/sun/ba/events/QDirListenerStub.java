package com.sun.ba.events;

import com.sun.ba.mo.QDirEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QDirListenerStub is the stub for QDirListener that runs within the
 * agent framework
 */
public class QDirListenerStub implements QDirListener, Serializable {

    private Framework cmf;
    private ObjectName mo;

    /**
     * Constructs a QDirListenerStub with the parameters, cmf and mo,
     * which represent the framework instance, cmf, and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QDirListenerStub (Framework cmf, ObjectName mo) {
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QDirListener interface method, handleQDirEvent(QDirEvent),
     * to send the event back to the model object
     * @param evt the QDirEvent used to signal event notifications
     */ 			
    public void handleQDirEvent (QDirEvent evt) {
	// This stub becomes the event's source. The string names the handler, and the wrapper is sent
	// to the model object mo.
	QDirEventMO evtmo = new QDirEventMO(this, evt, "handleQDirEvent");
	try {
	    cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
	    // Any exception from sendEvent is logged here and not rethrown, so a failed delivery is
	    // silent to the caller.
	    Debug.printException(e);
	}
    }

    /**
     * Sends the event model object back to the model object
     * @param evtmo the QDirEventMO used to signal event notifications
     */ 			
    public void handleQDirEvent (QDirEventMO evtmo) {
	// The incoming wrapper is nested inside a new one whose source is this stub, then sent to mo.
	QDirEventMO evtmo2 = new QDirEventMO(this, evtmo, "handleQDirEvent");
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
	return o instanceof QDirListenerStub && mo.equals(((QDirListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
