/*
 * Stores configurations under the file part of a QURL and hands them back, keeps an active flag
 * that performStart sets and performStop clears, and prints each event it receives to standard
 * output. A save must come before a load of the same file, because loading a file that was never
 * saved throws. All seven event handlers share one printer, which reads each event's inner
 * getEvent value by reflection.
 */
package com.sun.ba;

import com.sun.ba.common.QConfiguration;
import com.sun.ba.common.QURL;
import com.sun.jaw.reference.agent.services.ActivatableIf;
import java.util.EventObject;
import java.util.Hashtable;

/** The QoS bean of BeansTest, loaded by M-Let: keeps xxx: configurations, prints what it gets. */
public class XxxBean implements ActivatableIf {

    /**
     * Keyed by the string url.getFile() returns, so a second save under the same key replaces the
     * first; being a Hashtable, it rejects a null configuration with NullPointerException.
     */
    private final Hashtable confs = new Hashtable();
    private boolean active;

    public QConfiguration performLoadXxx(QURL url) {
        // The key is checked first, so an unknown file throws with that file as its message
        // instead of returning null.
        if (!confs.containsKey(url.getFile()))
            throw new IllegalArgumentException(url.getFile());
        return (QConfiguration) confs.get(url.getFile());
    }

    /** A load handler that answers no configuration. */
    public Object performLoadYyy(QURL url) {
        return url;
    }

    public void performSaveXxx(QURL url, QConfiguration conf) {
        confs.put(url.getFile(), conf);
    }

    public boolean isActive() {
        return active;
    }

    public void performStart() {
        active = true;
    }

    public void performStop() {
        active = false;
        System.out.println("bean stopped");
    }

    public void deleteCmf() {
        System.out.println("bean deleted");
    }

    public void handleQClassEvent(EventObject e) throws Exception { got(e); }
    public void handleQFilterEvent(EventObject e) throws Exception { got(e); }
    public void handleQConfigEvent(EventObject e) throws Exception { got(e); }
    public void handleQStatsResetEvent(EventObject e) throws Exception { got(e); }
    public void handleQFlowAddedEvent(EventObject e) throws Exception { got(e); }
    public void handleQFlowAccountingEvent(EventObject e) throws Exception { got(e); }
    public void handleQDirEvent(EventObject e) throws Exception { got(e); }

    private static void got(EventObject e) throws Exception {
        // getEvent is looked up on the runtime class. An event without a public no-argument
        // getEvent throws NoSuchMethodException to the handler's caller, and a null result throws
        // NullPointerException on the next line.
        Object evt = e.getClass().getMethod("getEvent").invoke(e);
        System.out.println("bean got " + e.getClass().getSimpleName() + " " + evt.getClass().getSimpleName());
    }
}
