// Stand-in for the agent framework's Scheduler (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.scheduler;

import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InvalidPropertyValueException;

import java.util.Date;
import java.util.Vector;

/**
 * Fires each event at its date to the listeners' handleScheduler, on its own (daemon) thread
 * while active. With a period above 0 the event fires again every period: nbRepetitions times
 * in all, or without end when nbRepetitions is 0. A fired-out event leaves the list.
 */
public class Scheduler implements Runnable {

    private Vector entries = new Vector();	// of Object[] {event, Long next, Long period, Long left}
    private Vector listeners = new Vector();
    private Thread thread;

    public Scheduler() {
    }

    public synchronized void performStart() {
	if (thread == null) {
	    thread = new Thread(this, "scheduler");
	    thread.setDaemon(true);
	    thread.start();
	}
    }

    public synchronized void performStop() {
	thread = null;
	notifyAll();
    }

    public synchronized boolean isActive() {
	return thread != null;
    }

    public void addSchedulerListener(SchedulerListener l) {
	if (!listeners.contains(l))
	    listeners.addElement(l);
    }

    public void removeSchedulerListener(SchedulerListener l) {
	listeners.removeElement(l);
    }

    /** Refuses a date before now, a negative period or a negative number of repetitions. */
    public synchronized void performAddEvent(SchedulerEvent evt, Date date, long period,
					     long nbRepetitions)
	throws InstanceAlreadyExistException, InvalidPropertyValueException {
	if (date == null || date.getTime() < System.currentTimeMillis() || period < 0
	    || nbRepetitions < 0)
	    throw new InvalidPropertyValueException("date " + date + ", period " + period
						    + ", repetitions " + nbRepetitions);
	for (int i = 0; i < entries.size(); i++)
	    if (((Object[]) entries.elementAt(i))[0] == evt)
		throw new InstanceAlreadyExistException(evt.toString());
	entries.addElement(new Object[] {evt, Long.valueOf(date.getTime()), Long.valueOf(period),
					 Long.valueOf(period == 0 ? 1 : nbRepetitions)});
	notifyAll();
    }

    public synchronized void performRemoveAllEvents() {
	entries.removeAllElements();
	notifyAll();
    }

    /** The events waiting to fire, in the order they were added. */
    public synchronized SchedulerEvent[] getListOfEvents() {
	SchedulerEvent[] list = new SchedulerEvent[entries.size()];
	for (int i = 0; i < list.length; i++)
	    list[i] = (SchedulerEvent) ((Object[]) entries.elementAt(i))[0];
	return list;
    }

    public void run() {
	while (true) {
	    SchedulerEvent evt = null;
	    synchronized (this) {
		if (thread != Thread.currentThread())
		    return;
		Object[] first = null;
		for (int i = 0; i < entries.size(); i++) {
		    Object[] e = (Object[]) entries.elementAt(i);
		    if (first == null || ((Long) e[1]).longValue() < ((Long) first[1]).longValue())
			first = e;
		}
		long wait = first == null ? 0 : ((Long) first[1]).longValue() - System.currentTimeMillis();
		if (first == null || wait > 0) {
		    try {
			wait(first == null ? 0 : wait);
		    }
		    catch (InterruptedException x) {
		    }
		    continue;
		}
		evt = (SchedulerEvent) first[0];
		long left = ((Long) first[3]).longValue();
		if (left == 1)
		    entries.removeElement(first);
		else {
		    first[1] = Long.valueOf(((Long) first[1]).longValue() + ((Long) first[2]).longValue());
		    first[3] = Long.valueOf(left == 0 ? 0 : left - 1);
		}
	    }
	    Object[] l = listeners.toArray();
	    for (int i = 0; i < l.length; i++) {
		try {
		    ((SchedulerListener) l[i]).handleScheduler(evt);
		}
		catch (RuntimeException x) {
		    x.printStackTrace();
		}
	    }
	}
    }
}
