package com.sun.ba.config;

import com.sun.ba.common.ClassParent;
import com.sun.ba.common.List;
import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;
import com.sun.ba.common.QConfiguration;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QFilter;
import com.sun.ba.common.QGroup;
import com.sun.ba.common.QHost;
import com.sun.ba.common.QIfName;
import com.sun.ba.common.QInterface;
import com.sun.ba.common.QService;
import com.sun.ba.config.internal.QStaticConf;
import com.sun.ba.events.QClassAddedEvent;
import com.sun.ba.events.QClassEvent;
import com.sun.ba.events.QClassListener;
import com.sun.ba.events.QClassModifiedEvent;
import com.sun.ba.events.QClassRemovedEvent;
import com.sun.ba.events.QFilterAddedEvent;
import com.sun.ba.events.QFilterEvent;
import com.sun.ba.events.QFilterListener;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.cmf.LibLoader;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.util.Enumeration;
import java.util.Vector;

/**
  * Extension of QStaticConf object.  This provides extra functionality
  * to support dynamic classes and filters.
  */
public class QDynamicConf extends QStaticConf implements Runnable {

    /* JAW reference framework, and the name this object is
     * registered under.
     */
    private Framework cmf;
    private ObjectName name;

    /* Garbage Collection Thread */
    private Thread gcThread;

    /* For error messages */
    private String errorMsg = QConstants.cat.gets(
	        "Cannot add/remove groups or services in the running configuration.");

    /**
      * Generated filters waiting to be added to a class.
      */
    private List ftpFilters = new List();

    /* Routines */

    public void initCmf(Framework cmf, ObjectName name)
        throws IllegalAccessException, ServiceNotFoundException, InstanceAlreadyExistException {

        /* Register with JAW */
        this.cmf = cmf;
        // The framework registration comes before the native library load and initCmf0, and
        // super.initCmf runs last. If addObject throws, this.name is left unset.
        cmf.addObject(this, name);
        this.name = name;

        /* Load dynamic library */
        LibLoader.loadLibrary(getClass(), "", "qosm");

        /* Initialize Native Module */
        initCmf0();

        super.initCmf(cmf, name);
    }

    public void deleteCmf() throws QExceptionList {

        // Stop GC thread
        super.deleteCmf();
	// Runs after super.deleteCmf(). The thread may still finish a pass already under way, but it
	// starts no new one.
	setTimeout(0); // sets gcThread to null.

        /* Exit Native Module */
        deleteCmf0();
    }

    /**
      * Garbage collection thread.
      */
    public void run() {
        long delta = 0;
        for (;;) {
            /* check current timeout */
            int gcTime = getTimeout();
            // A zero timeout ends the thread; setTimeout(0) also drops the reference to it.
            if (gcTime <= 0) {
                return;
            }

            /*
             * Sleeps for half a timeout period, less the time spent
             * in the previous pass
             */
            try {
                // Sleeps half a timeout period less the last pass's duration: with gcTime 10 and a
                // 200 ms pass, it sleeps 5000 - 200 = 4800 ms. If the pass took 5000 ms or more,
                // the next pass starts at once.
                if ((gcTime * 500) > delta) {
                  Thread.sleep((gcTime * 500) - delta);
                }

                delta = System.currentTimeMillis(); // start timing
                // The sleep stays outside this lock, so setTimeout and doAddFilterToClass can run
                // between passes. They share this monitor, so neither overlaps a pass.
                synchronized(this) {
                    /*
                     * Remove timed-out classes which are not part of a
                     * temporary hierarchy anchored at a permanent class.
                     * Remove timed-out dynamic filters.
                     */
                    boolean doGc = false;

                    // Holds the DNames of timed-out classes. Removal waits until both enumerations
                    // end, so the collections being walked are not changed mid-walk.
                    Vector removedList = new Vector();

                    for (Enumeration ifEnum = interfaces.elements(); ifEnum.hasMoreElements(); ) {
                        QInterface ifs = (QInterface) ifEnum.nextElement();

                        for (Enumeration classEnum = ifs.enumerate(); classEnum.hasMoreElements(); ) {
                            QClass cl = (QClass) classEnum.nextElement();
                            try {
                                if (cl.isDynamic()) {
                                    /*
                                     * Skip classes with a dynamic ancestor that
                                     * is already recorded for removal.
                                     */
                                    ClassParent parentObject = cl.getParent();
                                    // The walk stops at the first permanent ancestor. A dynamic
                                    // class under a permanent class is checked on its own timeout.
                                    // It only finds ancestors recorded earlier in this pass.
                                    boolean foundAncestor = false;
                                    while (parentObject instanceof QClass) {
                                        QClass parentClass = (QClass) parentObject;
                                        if (!parentClass.isDynamic()) {
                                            /* Permanent class: not part of a temporary hierarchy */
                                            break;
                                        }
                                        if (removedList.contains(parentClass.getDName())) {
                                            /* Parent has timed out: do not check children */
                                            foundAncestor = true;
                                            break;
                                        }
                                        parentObject = parentClass.getParent();
                                    }
                                    QDebug.println(2097152,
                                       "QDynamicConf.run(): check class "
                                       + cl.getDName()
                                       + ", foundAncestor = " + foundAncestor);
                                    if (!foundAncestor) {
                                        /*
                                         * No Ancestor has timed out, so we can try
                                         * to delete this class.
                                         */
                                        if (isClassTimedOut(gcTime, cl.getIfHandle(),
                                                            cl.getHandle())) {
                                            /* This class will be removed at the end */
                                            removedList.addElement(cl.getDName());
                                        } else {
                                            /* Not a timed-out class: check filters */
                                            QFilter[] filters = cl.getDynFilterArray();
                                            if (filters.length > 0) {
                                                // Any class that drops a filter makes gcDynFilters
                                                // run.
                                                doGc |= removeTimedOutFilters(gcTime, cl, filters);
                                            }
                                        }
                                    }
                                } else {
                                    // Permanent classes are never removed here; only their dynamic
                                    // filters are checked.
                                    QFilter[] filters = cl.getDynFilterArray();
                                    if (filters.length > 0) {
                                      doGc |= removeTimedOutFilters(gcTime, cl, filters);
                                    }
                                }
                            } catch (QExceptionList ex) {
                                // One failing class is logged and skipped, and the pass goes on
                                // with the rest.
                                QDebug.printException(ex);
                            }
                        }
                    }
                    /* Remove timed-out classes that were recorded above */
                    for ( int i=0; i < removedList.size(); i++) {
                        try {
                            performRemoveClass((QClassName) removedList.elementAt(i));
                            // A successful class removal clears doGc, so gcDynFilters runs only if
                            // no recorded class was removed in this pass.
                            doGc = false;
                        } catch (QExceptionList ex) {
                            QDebug.printException(ex);
                        }
                    }

		    if (doGc) {
			/* If we haven't already, do GC on unreferenced dynamic filters */
			try {
			    gcDynFilters();
			} catch (QExceptionList ex) {
			    QDebug.printException(ex);
			}
		    }
                }
                /* end timing */
                delta = System.currentTimeMillis() - delta;
            } catch (InterruptedException ex) {
                QDebug.println(2097152, "QDynamicConf.run(): caught " + ex);
                // An interrupt comes from setTimeout changing the timeout. The next loop rereads
                // the timeout and exits if it is now zero. The full half period is slept again.
                delta = 0;
            }

        }
    }

    public void addGroup(QGroup group) {
        // Groups and services are fixed in the running configuration, so every change is refused.
        throw new IllegalArgumentException(errorMsg);
    }

    public void removeGroup(QGroup group) {
        throw new IllegalArgumentException(errorMsg);
    }

    public void addService(QService service) {
        throw new IllegalArgumentException(errorMsg);
    }

    public void removeService(QService service) {
        throw new IllegalArgumentException(errorMsg);
    }

    public QService performGetService(String name) {
        QService service = super.performGetService(name);
        // Services not found in this configuration fall back to the predefined set, if one exists.
        if (service == null) {
            /* look in pre-defined services */
            QConfiguration config = getPredefServices();
            if (config != null) {
                service = config.getService(name);
            }
        }
        return service;
    }

    public synchronized void setTimeout(int timeout) {
        // Zero is accepted and stops garbage collection; only negative values are rejected.
        if (timeout < 0) {
            throw new IllegalArgumentException(QConstants.cat.gets("Timeout value must be greater than 0."));
        }
        int oldTimeout = getTimeout();
        super.setTimeout(timeout);
        // Interrupting wakes the thread so it picks up the new timeout at once instead of after
        // the old sleep. An unchanged timeout does not interrupt.
        if (oldTimeout != timeout) {
           if (gcThread != null) {
                gcThread.interrupt();
                if (timeout == 0) {
                    gcThread = null;
                }
            }
        }
        // Lightweight configurations never get a GC thread. A non-zero timeout with no thread
        // running starts one, even if the value is unchanged.
        if ((timeout != 0) && (!isLightweight())&& (gcThread == null)) {
            gcThread = new Thread(this, "BM dynamic classes & filters GC thread");
            gcThread.start();
        }
    }

    /**
      * Prevent creation of the class "default".
      * Sending a QClassAddedEvent on successful addition of a class.
      *
      * @return the name of the newly created class.
      */
    public QClassName performAddClass(QClass cl, QClassName parent, QClassName prev)
        throws QExceptionList {
        // Only the name "default" is refused; every other add goes through the superclass with
        // Boolean.TRUE.
        if ("default".equals(cl.getName())) {
            QExceptionList ex = new QExceptionList();
            ex.printf("Can't create the default class through the Dynamic Configuration API.");
            throw ex;
        }

        QClassName newName = super.performAddClass(cl, parent, prev, Boolean.TRUE);
        QClass newClass = getClass(newName);
        try {
            QDebug.println(2097152, "QDynamicConf:performAddClass: sending QClassAddedEvent");
            // A listener or dispatch failure is only logged. The class stays added and its name is
            // still returned.
            dispatcher.handleEvent(new QClassAddedEvent(this, newClass.getDName(), newClass), name);
        } catch (Exception e) {
            QDebug.printException(e);
        }
        return newName;
    }

    /**
      * Sending a QClassModifiedEvent on successful modification of a class.
      *
      * @return the name of the modified class.
      */
    public QClassName performModifyClass(QClassName qclName, QClass cl)
        throws QExceptionList {

        QClassName newName = super.performModifyClass(qclName, cl, Boolean.TRUE);
        QClass newClass = getClass(newName);
        try {
            QDebug.println(2097152, "QDynamicConf:performModifyClass: sending QClassModifiedEvent");
            // The event carries the old name qclName, while the method returns the name after
            // modification.
            dispatcher.handleEvent(new QClassModifiedEvent(this, qclName, newClass), name);
        } catch (Exception e) {
            QDebug.printException(e);
        }
        return newName;
    }

    /**
      * Sending a QClassRemovedEvent on successful removal of a class.
      */
    public void performRemoveClass(QClassName qclName)
        throws QExceptionList {

        /* Grab clone of this class BEFORE it's removed */
        QClass clone = getClass(qclName);
        if (clone != null) {
            clone = (QClass) clone.cloneSubclasses();
        }

        super.performRemoveClass(qclName, Boolean.TRUE);
        try {
            QDebug.println(2097152, "QDynamicConf:performRemoveClass: sending QClassRemovedEvent");
            dispatcher.handleEvent(new QClassRemovedEvent(this, qclName, clone), name);
        } catch (Exception e) {
            QDebug.printException(e);
        }
    }

    /**
      * Sending a QFilterAddedEvent on successful addition of a filter.
      */
    public void performAddFilterToClass(QClassName qclName, QFilter filter)
        throws QExceptionList {

        /* Retrieve class for event */
        QClass cl = getClass(qclName);

        super.performAddFilterToClass(qclName, filter, Boolean.TRUE);
        try {
            QDebug.println(2097152, "QDynamicConf:performAddFilterToClass: sending QFilterAddedEvent");
            dispatcher.handleEvent(new QFilterAddedEvent(this, cl, filter), name);
        } catch (Exception e) {
            QDebug.printException(e);
        }
    }

    public void performModifyFilter(String flname, QFilter filter)
        throws QExceptionList {

        super.performModifyFilter(flname, filter, Boolean.TRUE);
    }

    /**
      * Sends a filter event after successful removal of a filter.
      */
    public void performRemoveFilterFromClass(QClassName qclName, String flname)
        throws QExceptionList {

        /* Grab clone of this class BEFORE filter is removed */
        QClass clone = getClass(qclName);
        // If the class is not found, a null clone is passed to sendFilterEvent.
        if (clone != null) {
            clone = (QClass) clone.cloneSubclasses();
        }

        // The filter is looked up before removal, while it can still be found by name.
        QFilter filter = getFilter(flname);

        super.performRemoveFilterFromClass(qclName, flname, Boolean.TRUE);

        /* Send event */
        sendFilterEvent(clone, filter);
    }


    /**
     * Register a QClassListener with the event dispatcher.
     *
     * @param listener Object implements the QClassListener interface,
     *                     to be notified when new QClass events are generated.
     */
    public void addQClassListener(QClassListener listener){
        // Without a dispatcher, registration and removal do nothing and report no error.
        if (dispatcher != null) {
            dispatcher.addListener(listener, QClassEvent.class);
        }
    }


    /**
     * Remove a QClassListener from the event dispatcher.
     *
     * @param listener Object that implements the QClassListener interface,
     *                     that was to be notified when new QClass events are
     *                     generated.
     */
    public void removeQClassListener(QClassListener listener){
        if (dispatcher != null) {
            dispatcher.removeListener(listener, QClassEvent.class);
        }
    }


    /**
     * Register a QFilterListener with the event dispatcher.
     *
     * @param listener Object implements the QFilterListener interface,
     *                     to be notified when new QFilter events are generated.
     */
    public void addQFilterListener(QFilterListener listener){
        if (dispatcher != null) {
            dispatcher.addListener(listener, QFilterEvent.class);
        }
    }


    /**
     * Remove a QFilterListener from the event dispatcher.
     *
     * @param listener Object that implements the QFilterListener interface,
     *                     that was to be notified when new QFilter events are
     *                     generated.
     */
    public void removeQFilterListener(QFilterListener listener){
        if (dispatcher != null) {
            dispatcher.removeListener(listener, QFilterEvent.class);
        }
    }

    private QFilter doGenerateFilter(String name, QHost local, QHost remote, byte protocol,
        int portLow, int portHigh) {

        QFilter tmpFilter = new QFilter();
        tmpFilter.setName(name);
        tmpFilter.setLocal(local);
        tmpFilter.setRemote(remote);
        QService tmpService = new QService();
        tmpService.setName(name);
        // The protocol byte becomes its decimal string: a byte of 17 gives "17".
        tmpService.setProtocol(Byte.toString(protocol));
        tmpService.addPort(portLow, portHigh);
        tmpFilter.addService(tmpService);
        QDebug.println(2097152, "QDynamicConf.doGenerateFilter: filter = " + tmpFilter);
        // Generated filters are parked here until doAddFilterToClass takes them by name.
        ftpFilters.addElement(tmpFilter);
        return tmpFilter;
    }

    private synchronized void doAddFilterToClass(String ifname, byte iftype, String clname, String flname) {

       QFilter filter = (QFilter) ftpFilters.get(flname);

       QDebug.println(2097152, "QDynamicConf.doAddFilterToClass: flname = " + flname +
                      ", filter = " + filter);

        // An unknown or already consumed filter name is ignored.
        if (filter == null) {
            return;
        }

        // The filter leaves the pending list before the class lookup. If the class is not found,
        // it stays on the DynFilterQ but is no longer pending.
        ftpFilters.removeElement(filter);

        /* add filter to the DynFilterQ, to insure no one GC's it. */
        addDynFilter(filter);

        QClassName qclname = new QClassName(new QIfName(ifname, iftype), clname);

        QClass cl = performGetClass(qclname);

       QDebug.println(2097152, "QDynamicConf.doAddFilterToClass: qclname = " + qclname +
                      ", cl = " + cl);

        // A filter already in the class, as a static or a dynamic filter, is not added twice. Only
        // an actual addition sends an event.
        if ( (cl != null)
                && !cl.containsFilter(filter)
                && !cl.containsDynFilter(filter)) {
            /* filter is not already in class, so add it. */
            cl.addDynFilter(filter);
            try {
                QDebug.println(2097152, "QDynamicConf:doAddFilterToClass: sending QFilterAddedEvent");
                dispatcher.handleEvent(new QFilterAddedEvent(this, cl, filter), name);
            } catch (Exception e) {
                QDebug.printException(e);
            }
        }
    }

}
