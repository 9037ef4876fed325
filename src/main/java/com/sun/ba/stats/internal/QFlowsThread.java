package com.sun.ba.stats.internal;

import com.sun.ba.common.ClassParent;
import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QInterface;
import com.sun.ba.events.QClassEvent;
import com.sun.ba.events.QClassListener;
import com.sun.ba.events.QClassRemovedEvent;
import com.sun.ba.stats.QFlow;
import com.sun.ba.stats.QStatsInterface;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Flow statistics thread <br>
 * Keeps track of a list of classes and samples them.
 * Computes flow rates since the previous sample.
 */
public class QFlowsThread extends QStatsInterface implements Runnable, QConstants, QClassListener {

    /**
     * After ten minutes without a ping, polling stops.
     */
    private static final int defaultStatTimeout = 600000;

    private ObjectName name;
    private int statPeriod = 1000;
    private long statTimeout = defaultStatTimeout;
    private Thread statThread;
    private Vector statList = new Vector();
    private Vector deltaFlows = new Vector();
    private Hashtable prevFlows;
    private long lastPing;

    // Dynamic Configuration is provided by QStatsInterface

    public void initCmf(Framework cmf, ObjectName name) throws InstanceAlreadyExistException, InstanceNotFoundException {
	super.initCmf(cmf, name);
	this.name = name;
	// Register for receiving events
	activeConf.addQClassListener(this);
    }

    public void deleteCmf() {
	performStop();
	// Deregister for receiving events
	activeConf.removeQClassListener(this);
    }

    // Commands for thread life management

    /**
     * used to detect unresponsive client and stop the polling thread
     */
    public void performPing() {
	lastPing = System.currentTimeMillis();
    }


    /**
     * Class Listener interface
     */
    public synchronized void handleQClassEvent(QClassEvent ce) {
	if (ce instanceof QClassRemovedEvent) {
	    QClassName clname = ce.getTarget().getDName();
	    QDebug.println(33554432, "QFlowsThread.handleQClassEvent(): clname = " + clname);
	    for (int i=0; i<statList.size(); i++) {
		QClassName tmp = (QClassName)statList.elementAt(i);
		QDebug.println(33554432, "QFlowsThread.handleQClassEvent(): statList[" + i + "] = " + tmp);
		if (clname.equals(tmp)) {
		    // The slot is nulled rather than removed, so indexes stay put. run() passes every
		    // element, null included, to performGetClParent.
		    statList.setElementAt(null, i);
		    break;
		}
	    }
	}
    }

    /**
     * start statistics thread <br>
     * start statistics thread, if not running.
     * @see #performStop()
     * @see #run()
     */
    public void performStart() {
	performPing();

	// Only one polling thread ever exists. The ping above keeps a restarted thread from timing out
	// at once.
	if (statThread == null) {
	    statThread = new Thread(this, "BM Flow Statistics polling thread");
	    statThread.start();
	}
    }

    /**
     * stop statistics thread <br>
     * Stop statistics thread.
     * @see #performStart()
     */
    public void performStop() {
	performPing();

	if (statThread != null) {
	    statThread.stop();
	    statThread = null;
	}
	// Wakes a performGetTopNFlows caller that waits for a sample.
	synchronized (this) {
	    notifyAll();
	}
    }

    public void setClassList(Vector cllist) {
	performPing();

	QDebug.println(33554432, "QFlowsThread: setClassList()");
	synchronized (this) {
	    statList.removeAllElements();
	    for (int i=0; i<cllist.size(); i++) {
		if (cllist.elementAt(i) instanceof QClassName) {
		    QClassName clname = (QClassName)cllist.elementAt(i);
		    QDebug.println(33554432, "QFlowsThread: setClassList(): clname = " + clname);
		    statList.addElement(clname);
		}
	    }
	}
    }

    public void setPollingInterval(int millis) {
	performPing();

	statPeriod = millis;
	// The timeout stays at least 600000 ms and at least two periods. The interrupt cuts the
	// current sleep short so the new period applies at once.
	statTimeout = Math.max(defaultStatTimeout, statPeriod * 2);
	if (statThread != null) {
	    statThread.interrupt();
	}
    }

    // Commands and computation of top N flow list

    /**
     * retrieve the top N flows
     * <br> Waits for the next sample of the polling thread.
     * @return the top flows by byte rate, or an empty array if interrupted or not polling.
     */
    public QFlow[] performGetTopNFlows(Integer numflows) throws QExceptionList {
	performPing();
	int nflows = numflows.intValue();
	QFlow[] tmpFlows = new QFlow[0];

	synchronized (this) {
	    try {
		// Returns right after the polling loop's next notify. If no polling thread runs, or it is
		// stopped meanwhile, it answers at once with no flows.
		if (statThread != null)
		    wait();
		if (statThread == null)
		    return tmpFlows;
	    } catch (InterruptedException e) {
		return tmpFlows;
	    }
	    tmpFlows = new QFlow[deltaFlows.size()];
	    // The list is copied under the lock because run() rebuilds deltaFlows in place. Sorting
	    // then works on the copy outside the lock.
	    deltaFlows.copyInto(tmpFlows);
	}

	// tmpFlows is sorted using quicksort
	nflows = Math.min(nflows, tmpFlows.length);
	QuickSort(tmpFlows.length - nflows,
			tmpFlows,
			0, tmpFlows.length-1);

	if ((Debug.getLevel()&0x2000000) != 0) {
	    for (int i=0; i<tmpFlows.length; i++) {
		QDebug.println(33554432, "flow[" + i + "] = " + tmpFlows[i]);
	    }
	}

	QFlow[] flows = new QFlow[nflows];
	for (int i=0; i<nflows; i++) {
	    flows[i] = tmpFlows[tmpFlows.length-1-i];
	}
	tmpFlows = null;

	return flows;
    }

    /**
     * Main thread control loop
     */
    public void run() {
	QFlow[] tmpFlows;
	long prevTime = System.currentTimeMillis();

	// The loop ends only once no ping has arrived for statTimeout ms.
	while ((System.currentTimeMillis() - lastPing) < statTimeout) {
	    try {
		// Flow statistics gathering below
		synchronized (this) {
		    Enumeration en = statList.elements();

		    long curTime = System.currentTimeMillis();
		    long delta = (curTime - prevTime);
		    // A zero interval is taken as one second so the division below cannot fail.
		    if (delta == 0) delta = 1000;

		    Hashtable hash = new Hashtable();

		    // Empty deltaFlows vector in preparation for new order
		    deltaFlows.removeAllElements();

		    while (en.hasMoreElements()) {
			QClassName clname = (QClassName) en.nextElement();
			ClassParent cl = activeConf.performGetClParent(clname);
			tmpFlows = null;
			try {
			    if (cl instanceof QClass) {
				tmpFlows = getFlowStats0(cl.getDName(), ((QClass)cl).getIfHandle(), ((QClass)cl).getHandle());
			    } else if (cl instanceof QInterface) {
				tmpFlows = getFlowStats0(cl.getDName(), ((QInterface)cl).getHandle(), 0xfffe);
			    }
			} catch (QExceptionList ql) {
			    // A failure on one class is logged and the remaining classes are still polled.
			    QDebug.printException(ql);
			}

			if (tmpFlows != null) {
			    for (int i = 0; i < tmpFlows.length; i++) {
				QDebug.println(33554432, "tmpFlows[" + i + "] = " + tmpFlows[i]);
				// Hashtable lookup uses QFlow's equals and hashCode, so a flow matches its
				// previous sample only through them.
				QFlow rate = (prevFlows == null)?null:(QFlow)prevFlows.get(tmpFlows[i]);
				long nbytes;
				int npackets;
				if (rate != null) {
				    nbytes = tmpFlows[i].getNumBytes() - rate.getNumBytes();
				    npackets = tmpFlows[i].getNumPackets() - rate.getNumPackets();
				    if (nbytes != 0 || npackets != 0) {
					// The previous sample object is reused to hold the rate, which is safe because
					// it is not kept in the new table. Bytes are per second, so 5000 over 2000 ms
					// gives 2500, but packets remain a plain difference.
					rate.setNumBytes((int)(nbytes * 1000 / delta));
					rate.setNumPackets(npackets);
					deltaFlows.addElement(rate);
				    }
				} else {
				    // time since start of flow
				    long age = curTime - tmpFlows[i].getFirstSeen().getTime();
				    // A flow with no prior sample is averaged from its first-seen time. A zero or
				    // negative age counts as one second.
				    if (age <= 0) age = 1000;

				    // apply for this case only
				    nbytes = (tmpFlows[i].getNumBytes() * 1000L / age);
				    if (nbytes != 0) {
					// The clone keeps the raw counts stored in hash untouched.
					rate = (QFlow)tmpFlows[i].clone();
					rate.setNumBytes((int)nbytes);
					deltaFlows.addElement(rate);
				    }
				}
				// Every flow is recorded, idle ones included, so the next pass has a baseline for
				// each.
				hash.put(tmpFlows[i], tmpFlows[i]);
			    }
			}
		    }

		    tmpFlows = null;
		    prevFlows = null;
		    prevFlows = hash;
		    prevTime = curTime;

		    // Wake a waiting performGetTopNFlows caller
		    this.notify();
		}

		// Sleeping outside the lock lets readers and setClassList proceed in the meantime.
		Thread.sleep(statPeriod);
	    }
	    catch (InterruptedException e) {
	    }
	}

	// Clearing the field lets performStart create a fresh thread later.
	statThread = null;

	// polling timed out: remove this object from the framework
	try {
	    cmf.delObject(name);
	} catch (InstanceNotFoundException e) {
	    QDebug.printException(e);
	} catch (InvocationTargetException e) {
	    QDebug.printException(e);
	}
    }
}
