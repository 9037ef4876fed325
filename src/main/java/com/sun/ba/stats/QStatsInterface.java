package com.sun.ba.stats;

import com.sun.ba.common.ClassParent;
import com.sun.ba.common.QClass;
import com.sun.ba.common.QClassName;
import com.sun.ba.common.QConstants;
import com.sun.ba.common.QDebug;
import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QInterface;
import com.sun.ba.config.QDynamicConf;
import com.sun.ba.events.QFlowAccountingEvent;
import com.sun.ba.events.QFlowAccountingListener;
import com.sun.ba.events.QFlowAddedEvent;
import com.sun.ba.events.QFlowAddedListener;
import com.sun.ba.events.QStatsResetEvent;
import com.sun.ba.events.QStatsResetListener;
import com.sun.ba.events.internal.QEventDispatcher;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;

import java.util.Vector;

/**
 * Access to the BA statistics subsystem.
 *
 * <dl>
 * <dt>Package: </dt>
 *		<dd>com.sun.ba.stats</dd>
 * <dt>Package dependencies: </dt>
 *		<dd>com.sun.ba.common</dd>
 * </dl>
 */
public class QStatsInterface implements QConstants {

    protected Framework cmf;

    /**
     * active configuration mo.
     */
    protected QDynamicConf activeConf;

    /* Event Handling */
    protected QEventDispatcher dispatcher;

    /**
     * get class and flow statistics on java side.
     * Calls native methods and then constructs Java objects.
     */
    protected native QClassStats getClassStats0(QClassName clname, int sock_fd, int ifindex) throws QExceptionList;
    protected native QFlow [] getFlowStats0(QClassName clname, int sock_fd, int ifindex) throws QExceptionList;

    public void initCmf(Framework cmf, ObjectName name)
    		throws InstanceAlreadyExistException,
		       InstanceNotFoundException {
	this.cmf = cmf;
	cmf.addObject(this, name);

	activeConf =
	    (QDynamicConf) cmf.retrieveObject(new ObjectName(cmf.getDomain(),
				"com.sun.ba.mo.QDynamicConfMO"));

	/* Register for events */
	dispatcher = (QEventDispatcher) cmf.retrieveObject(new ObjectName(cmf.getDomain(),
				    "com.sun.ba.events.internal.QEventDispatcher"));
    }

    /* Event Handling */
    public void addQStatsResetListener(QStatsResetListener sl) {
	// With no dispatcher the listener is dropped without error.
	if (dispatcher != null) {
	    // Event 128 is enabled only when the first listener arrives, so the dispatcher stays
	    // quiet while nobody listens.
	    if (dispatcher.getNbListeners(QStatsResetEvent.class) == 0) {
		dispatcher.enableEvent(128);
	    }
	    dispatcher.addListener(sl, QStatsResetEvent.class);
	}
    }
    public void removeQStatsResetListener(QStatsResetListener sl) {
	if (dispatcher != null) {
	    dispatcher.removeListener(sl, QStatsResetEvent.class);
	    // The listener is removed before counting, so the event is disabled as soon as the last
	    // listener leaves.
	    if (dispatcher.getNbListeners(QStatsResetEvent.class) == 0) {
		dispatcher.disableEvent(128);
	    }
	}
    }

    public void addQFlowAddedListener(QFlowAddedListener fl) {
	if (dispatcher != null) {
	    // Same scheme as the reset listener, for event 32.
	    if (dispatcher.getNbListeners(QFlowAddedEvent.class) == 0) {
		dispatcher.enableEvent(32);
	    }
	    dispatcher.addListener(fl, QFlowAddedEvent.class);
	}
    }

    public void removeQFlowAddedListener(QFlowAddedListener fl) {
	if (dispatcher != null) {
	    dispatcher.removeListener(fl, QFlowAddedEvent.class);
	    if (dispatcher.getNbListeners(QFlowAddedEvent.class) == 0) {
		dispatcher.disableEvent(32);
	    }
	}
    }

    public void addQFlowAccountingListener(QFlowAccountingListener fl) {
	if (dispatcher != null) {
	    // Same scheme as the reset listener, for event 64.
	    if (dispatcher.getNbListeners(QFlowAccountingEvent.class) == 0) {
		dispatcher.enableEvent(64);
	    }
	    dispatcher.addListener(fl, QFlowAccountingEvent.class);
	}
    }

    public void removeQFlowAccountingListener(QFlowAccountingListener fl) {
	if (dispatcher != null) {
	    dispatcher.removeListener(fl, QFlowAccountingEvent.class);
	    if (dispatcher.getNbListeners(QFlowAccountingEvent.class) == 0) {
		dispatcher.disableEvent(64);
	    }
	}
    }

    /**
     * Get Statistics on a specific class
     * @param clname	class to act on.
     * @returns QClassStats object
     */
    public QClassStats performGetClassStats(QClassName clname)
						throws QExceptionList {

	// An unknown class name is reported as a QExceptionList carrying the name.
	ClassParent cl = activeConf.performGetClParent(clname);
	    if (cl == null) {
		QExceptionList ql = new QExceptionList();
		ql.printf("Class does not exist: {0}\n", clname.toString());
		throw ql;
	    }

	    // Native reads run while holding the activeConf monitor.
	    synchronized (activeConf) {
		// An entry that is not a QClass is handled as a QInterface: its handle goes in as sock_fd
		// and 0xfffe takes the place of a class handle.
		if (!(cl instanceof QClass))
		    return getClassStats0(clname, ((QInterface)cl).getHandle(), 0xfffe);
		else
		    return getClassStats0(clname, ((QClass)cl).getIfHandle(), ((QClass)cl).getHandle());
	    }
    }

    /**
     * Get Byte Statistics on a list of specific classes
     * @param cllist a vector of QClassName to act on
     * @returns a byte statistics array, order corresponding to the order of
     * the class names.
     */
    public int [] performGetClassBytes(Vector cllist)
						throws QExceptionList {
	// The result runs parallel to cllist. A single unknown class aborts the whole call, and an
	// empty vector gives an empty array.
	int [] stats = new int[cllist.size()];
	for (int i=0; i< cllist.size(); i++) {
	    stats[i] = performGetClassStats((QClassName)cllist.elementAt(i)).getNumBytes();
	}
	return stats;
    }

    /**
     * Get Flow Statistics on a specific class
     * @param  clname	class to act on.
     * @returns array of <code>QFlow</code> objects
     */
    public QFlow[] performGetFlowStats(QClassName clname)
						throws QExceptionList {

	ClassParent cl = activeConf.performGetClParent(clname);
	    if (cl == null) {
		QExceptionList ql = new QExceptionList();
		ql.printf("Class does not exist: {0}\n", clname.toString());
		throw ql;
	    }
	    synchronized (activeConf) {
		if (!(cl instanceof QClass))
		    return getFlowStats0(clname, ((QInterface)cl).getHandle(), 0xfffe);
		else
		    return getFlowStats0(clname, ((QClass)cl).getIfHandle(), ((QClass)cl).getHandle());
	    }
    }

    // sorts by byte count in ascending order; only partitions reaching
    // index start or beyond are sorted, so the elements from start up
    // to the end end up in order
    protected void QuickSort(int start,
				    QFlow [] a,
				    int left, int right) {
	int pivotkey;
	int l_hold, r_hold;

	l_hold = left;
	r_hold = right;

	// Partitions lying wholly below start are skipped. For example, with 10 flows and start 7,
	// only indexes 7..9 are guaranteed to hold the three largest counts in order.
	if ((right > left) && (right >= start)) {
		pivotkey = a[(left + right)/2].getNumBytes();

		// run through the list until indices cross
		while (l_hold <= r_hold) {
		    // Keys equal to the pivot stop both scans, so equal keys still get swapped and the
		    // indices always cross. The bounds keep the scans inside left..right.
		    while ((l_hold < right) && (a[l_hold].getNumBytes() < pivotkey)) {
			++l_hold;
		    }

		    while ((r_hold > left) && (a[r_hold].getNumBytes() > pivotkey)) {
			--r_hold;
		    }

		    if (l_hold <= r_hold) {
			swap(a, l_hold, r_hold);
			l_hold++;
			r_hold--;
		    }
		}

		if (left < r_hold) {
		    QuickSort(start, a,
			    left, r_hold);
		}

		if (l_hold < right) {
		    QuickSort(start, a,
			    l_hold, right);
		}
	}
    }

    private void swap(QFlow [] a, int i, int j) {
	QFlow temp;

	temp = a[i];
	a[i] = a[j];
	a[j] = temp;
    }

    public QFlow[] snmpGetTopNFlows(QClassName clname, int nflows)
						throws QExceptionList {
	QFlow [] flows = performGetFlowStats(clname);

	nflows = Math.min(nflows, flows.length);
	// nflows must not be negative. An empty flow array sorts nothing and yields an empty result.
	QuickSort(flows.length - nflows,
			flows,
			0, flows.length-1);

	// Here 0x2000000 is the same bit as the 33554432 passed to QDebug.
	if ((Debug.getLevel()&0x2000000) != 0) {
	    for (int i=0; i<flows.length; i++) {
		QDebug.println(33554432, "flow[" + i + "]: nbytes = " + flows[i].getNumBytes());
	    }
	}

	QFlow[] topflows = new QFlow[nflows];
	for (int i=0; i<nflows; i++) {
	    // The largest counts sit at the end, so copying backwards gives descending order. For
	    // example, with 10 flows and nflows 3, this takes 9, 8 and 7.
	    topflows[i] = flows[flows.length-1-i];
	}

	return topflows;
    }


}
