package com.sun.ba.events;

import com.sun.ba.mo.QConfigEventMO;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.ObjectName;

import java.io.Serializable;

/**
 * QConfigListenerStub defines the stub class for the QConfigEvent listener
 */
public class QConfigListenerStub implements QConfigListener, Serializable {

    private ObjectName mo;
    private Framework cmf;

    /**
     * Constructs a QConfigListenerStub with the agent framework instance, cmf, 
     * and the model object, mo
     * @param cmf the framework instance used to send the events
     * @param mo  the object name of the model object
     */
    public QConfigListenerStub (Framework cmf, ObjectName mo) {	
	this.cmf = cmf;
	this.mo = mo;
    }

    /**
     * Implements the QConfigListener interface method, handleQConfigEvent(QConfigEvent),
     * to send the event back to the model object
     * @param evt the QConfigEvent used to signal event notifications
     */
    public void handleQConfigEvent (QConfigEvent evt) {
	// The event is wrapped with this stub as source and the handler name, then sent to the model
	// object named by mo.
	QConfigEventMO evtmo = new QConfigEventMO(this, evt, "handleQConfigEvent");
	try {
		cmf.sendEvent(evtmo, mo);
	} catch (Exception e) {
		// Errors from sendEvent are logged and swallowed, so the notifier continues regardless.
		Debug.printException(e);
	}
   }

    /**
     * An already wrapped event is wrapped again around the first wrapper and forwarded the same
     * way.
     */
    public void handleQConfigEvent(QConfigEventMO evtmo) {
	QConfigEventMO evtmo2 = new QConfigEventMO(this, evtmo, "handleQConfigEvent");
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
	return o instanceof QConfigListenerStub && mo.equals(((QConfigListenerStub)o).mo);
    }

    public int hashCode() {
	return mo.hashCode();
    }
}
