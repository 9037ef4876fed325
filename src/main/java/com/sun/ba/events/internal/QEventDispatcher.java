package com.sun.ba.events.internal;

import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.events.QStopEvent;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.cmf.LibLoader;
import com.sun.jaw.reference.agent.services.MetaDataSrvIf;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is loaded in the CMF as a MO. It creates and registers an event mgr for libqosm.
 * Events coming from libqosm will be processed by the matching java methods.
 * An handleEvent() method is provided which can be used by any managed objects themselves to send java events
 * in which case the events are handled as if they came from libqosm.
 * A listener mechanism is implemented to allow other JAVA objects to receive notifications when a specific
 * events is received.
 */
public class QEventDispatcher implements Runnable, QConstants {

    // current instance of CMF
    private Framework cmf;

    private Hashtable listeners = new Hashtable();

    // instance of metadata
    private MetaDataSrvIf md;

    private static final String HANDLE = "handle";

    private Thread evtDispThd;

    private native void initCmf0(ObjectName name, boolean initial);
    private native void deleteCmf0();
    
    /**
     * Native event loop, run in its own thread.
     * It raises java events through JNI.
     */
    public native void run();

    /**
     * Asks the native layer to enable the event specified by its number.
     */
    public native void enableEvent(int evtId);

    /**
     * Asks the native layer to disable the event specified by its number.
     */
    public native void disableEvent(int evtid);

    /**
     * Initialization routine called by CMF to let this MO register an event manager in native Qosm.
     */
    public void initCmf(Framework cmfFrFw,  ObjectName thisMoName) throws IllegalAccessException,
                                                               ServiceNotFoundException,
                                                               InstanceAlreadyExistException {
        /**
         * Get the current instance of the cmf.
         */
        cmf = cmfFrFw;

        // get the metadata service and load our MO library
        md=cmf.getMetaDataSrvIf();
        LibLoader.loadLibrary(getClass(),"","qosm");

        // call the native layer to register our event manager
        initCmf0(thisMoName, System.getProperty("initial") != null);
        
        // start our event agent, the thread takes care of ALL
        evtDispThd = new Thread(this, "BM event dispatcher thread");
        evtDispThd.start();

        // register ourselves into the cmf
        cmfFrFw.addObject(this,thisMoName);
    }


    /**
     * clean up and shut down
     */
    public void deleteCmf() {
        deleteCmf0();
    }
    
    /**
     * This routine registers a java listener to the current QEventDispatcher.
     * It will later receive notification when the corresponding event is raised in this JVM.
     */
    public synchronized void addListener(EventListener l, Class evtClass) {
        Vector v;
        v = (Vector)listeners.get(evtClass);
        if (v == null) v = new Vector();

        // don't allow duplicate listeners
        if (!v.contains(l)) {
            v.addElement(l);
            listeners.put(evtClass, v);
        }
    }

    /**
     * This routine removes a listener for the given event class
     */
    public synchronized void removeListener(EventListener l, Class evtClass) {
        Vector v;
        v = (Vector)listeners.get(evtClass);
        if ((v != null) && (v.contains(l))) {
            v.removeElement(l);
            if (v.size() == 0)
                listeners.remove(evtClass);
            else
                listeners.put(evtClass, v);
        }
    }

    /**
     * returns the number of listeners for the given event class
     */
    public synchronized int getNbListeners(Class evtClass) {
        Vector v;
        v = (Vector)listeners.get(evtClass);
        if (v == null) return 0;
        return v.size();
    }
    
    /**
     * Routine to dispatch events to the listeners.
     * Looks for the most specific event class having listeners and calls them back.
     * A temporary vector is used to store the listeners that are to be called.
     * Then this routine uses reflection to actually call back all the listeners
     * registered to this event.
     */
    public void handleEvent(EventObject evtObj, ObjectName name) {
        Class[] argTypes;
        Object[] args;
        Method method;
        EventListener l;
        Vector    v;
        Vector    evtListeners;
        String    evtClassName;
        Class     evtClass;

        QDebug.println(2097152, "QEventDispatcher.handleEvent: got event " + evtObj);

        // we allocate the vector OUTSIDE of the synchronized region
        v = new Vector();

       // synchronized region will check for listeners
        synchronized(this) {

            // handle the class hierarchy of events from most specific to most global 
            for (evtClass = evtObj.getClass(); evtClass != null; ) {
                argTypes = new Class[1];
                argTypes[0] = evtClass;
                
                // search for a listener that expects this event
                evtClassName = evtClass.getName();
                // extract only the event name, not the package path
                evtClassName = evtClassName.substring(evtClassName.lastIndexOf('.')+1);
                evtListeners = (Vector)listeners.get(evtClass);
                if (evtListeners != null) {
                    // collect each listener together with its handle method
                    int i = 0;
                    while (i< evtListeners.size()) {
                        l = (EventListener)evtListeners.elementAt(i);
                        v.addElement(l);
                        // ask metadata for the handle method
                        v.addElement(md.findMethod(l.getClass(), HANDLE + evtClassName, argTypes));
                        i = i+1;
                    }
                    break;
                } else {
                    // check if we have a potential supertype for which there are listeners
                    evtClass  = evtClass.getSuperclass();
                }
            }
        }

        // build the args array - each listener uses the same array, no need to make copies!
        args = new Object[1];
        args[0] = evtObj;

        // then call each collected listener with its handle method
        for (int i = 0; i<v.size(); ) {
           l =  (EventListener)v.elementAt(i);
           method = (Method)v.elementAt(i+1);
           i = i + 2;
           try {
             // dispatch ONE event to ONE listener
             method.invoke(l, args);
           } catch (InvocationTargetException ie) {
                   QDebug.printThrowable(ie.getTargetException());
           } catch (Exception e) {
               QDebug.printException(e);
           }
        }

        // stop events: if I'm the source and there is no conf file, remove Main
        if (evtObj instanceof QStopEvent) {
            QStopEvent stopEvt = (QStopEvent)evtObj;
            if (stopEvt.getSource() == this) {
            if (stopEvt.getConfigURL() == null) {
                try {
                    ObjectName main;
                    main = new ObjectName(cmf.getDomain(),
                                          "com.sun.ba.agent.Main");
                    cmf.delObject(main);
                } catch (InstanceNotFoundException i) {
                             // Main is not registered, exit the JVM
                             System.exit(0);
                } catch (InvocationTargetException ie) {
                    QDebug.printThrowable(ie.getTargetException());
                }
            }
            }
        }
    }

    /**
     * Debug utility method. NOT USED.
     */
    private Object getRunningConf() {
        ObjectName mo;
        try {
            mo = new ObjectName(cmf.getDomain(), "com.sun.ba.mo.QDynamicConfMO");
            return cmf.retrieveObject(mo);
        } catch (InstanceNotFoundException ae) {
            return null;
        }
    }

}
