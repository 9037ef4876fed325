package com.sun.ba.config.internal;

import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.events.QConfigEvent;

/**
 * The QRestartThread runs a restart of the static configuration
 * in a separate thread.
 *
 * @see QStaticConf
 */
class QRestartThread implements Runnable {

    QStaticConf activeConf;
    QConfigEvent evt;

    /**
     * Constructs a QRestartThread instance with the static conf instance and
     * the config event object needed to implement restart
     * @param activeConf the active static configuration
     * @param evt        the QConfigEvent that triggered the restart
     */
    public QRestartThread (QStaticConf activeConf, QConfigEvent evt) {
	this.activeConf = activeConf;
	this.evt = evt;
    }

    
    /**
     * Implements run to perform the performRestart, and to deal with the
     * errors and exceptions that occur during restart
     */				
    public void run() {

	// if the event source is an Integer flag and the event URL is null,
	// a named pipe is opened for that flag before restarting.

	if (evt.getSource() instanceof Integer && evt.getConfigURL() == null)
	    QDebug.openNamedPipe((Integer)evt.getSource());
			
	// Exit status is 0 only when performRestart returns normally. Any QExceptionList or other
	// Throwable, Errors included, is reported and gives status 1.
	try {
	    // The URL may be null, as in every QRestartEvent built without one.
	    activeConf.performRestart(evt.getConfigURL());
	    QDebug.exitStatus(0);
	} catch (QExceptionList exlist) {
	    exlist.print();
	    QDebug.exitStatus(1);
	} catch (Throwable ex) {
	    QDebug.printf("Unexpected exception occurred:\n");
	    ex.printStackTrace();
	    // The trace goes to standard error and also to the debug named pipe.
	    ex.printStackTrace(QDebug.getNamedPipe());
	    QDebug.exitStatus(1);
	}
    }
}
