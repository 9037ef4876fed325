/*
 * Wraps a framework Scheduler whose events are QSchedulerEvents built from QSchedulerEntry values,
 * and saves the entry list as a serialized array in baSchedule.obj under Main.configDir. initCmf
 * registers this object and reloads the saved entries. setListOfEvents replaces the whole
 * schedule, restores the old one if any entry is rejected, and then writes the new array. Start,
 * stop and listener calls go straight to the wrapped scheduler.
 */
package com.sun.ba.agent;

import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QSchedulerEntry;
import com.sun.ba.events.QSchedulerEvent;
import com.sun.jaw.impl.agent.services.scheduler.Scheduler;
import com.sun.jaw.impl.agent.services.scheduler.SchedulerEvent;
import com.sun.jaw.impl.agent.services.scheduler.SchedulerListener;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InvalidPropertyValueException;
import com.sun.jaw.reference.common.ObjectName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class QScheduler 
{
    public static final String schedFileName = "baSchedule.obj";
    private Scheduler scheduler;

    public QScheduler() 
    {
	scheduler = new Scheduler();    
    }

    public void initCmf(Framework cmf, ObjectName objectName)
	throws InstanceAlreadyExistException
    {	
	// Registration happens before the file is read, so a load failure still leaves the service in
	// the framework. Every exception during the load, including a missing file, is swallowed and
	// no entries are added.
	cmf.addObject(this, objectName);

	// Check if there's an configuration file to load
	
	File schedFile = new File(Main.configDir,schedFileName);

	try {
	    FileInputStream fIn = new FileInputStream(schedFile);
	    ObjectInputStream iFile = null;
	    
	    QSchedulerEntry[] eventList = null;	    
	    try {
		iFile = new ObjectInputStream(fIn);
		eventList = (QSchedulerEntry[]) iFile.readObject();
		
	    } finally { 
		    fIn.close();
		    iFile = null;
	    }

	    try {
		if(eventList != null && eventList.length > 0) 
		    for(int i = 0; i < eventList.length; i++)
			performAddEvent(eventList[i]);
	    
	    } catch (QExceptionList e) {
		// One rejected entry clears every entry already added from the file, so a file that is
		// only partly valid loads nothing.
		performRemoveAllEvents();
		e.print();   
	    }

	} catch (Exception e) {
	}
    }

    public void deleteCmf()
    {	
	performStop();
    }

    public void performStart() 
    {
	scheduler.performStart();
    }


    public void performStop()
    {
	scheduler.performStop();
    }


    public boolean isActive()
    {
	return scheduler.isActive();
    }

    
    public void _addSchedulerListener(SchedulerListener listener) 
    {
	scheduler.addSchedulerListener(listener);
    }

    public void _removeSchedulerListener(SchedulerListener listener) 
    {
	scheduler.removeSchedulerListener(listener);
    }

    public QSchedulerEntry[] getListOfEvents() 
    {
	SchedulerEvent[] eventList = scheduler.getListOfEvents();
	QSchedulerEntry[] entryList = new QSchedulerEntry[eventList.length];

	// Events reach the private scheduler only through performAddEvent, each as a QSchedulerEvent,
	// so this cast holds.
	for(int i = 0; i < eventList.length; i++) 
	    entryList [i] = ((QSchedulerEvent) eventList[i]).getSchedulerEntry();
	
	return entryList;
    }

    public void setListOfEvents(QSchedulerEntry[] entryList) 
	throws QExceptionList
    {
	// Snapshot taken before clearing, so the previous schedule can be restored if any entry in the
	// new list is rejected.
	QSchedulerEntry[] oldEntryList = getListOfEvents();

	performRemoveAllEvents();

	try {
	    for(int i = 0; i < entryList.length; i++)
		performAddEvent(entryList[i]);
	
	} catch (QExceptionList e) {
	    performRemoveAllEvents();
	    
	    for(int i = 0; i < oldEntryList.length; i++)
		performAddEvent(oldEntryList[i]);

	    // The file is written only after the whole new list has been accepted.
	    throw e;
	}

	
	File schedFile = new File(Main.configDir,schedFileName);

	try {
	    ObjectOutputStream oFile = new ObjectOutputStream(new FileOutputStream(schedFile));
	    
	    try {
		oFile.writeObject(entryList);
	    } finally { 
		    oFile.close();
		    oFile = null;
	    }

	} catch (Exception e) {

	    // A write failure is reported as a QExceptionList that names the file, while the new
	    // schedule stays active in memory.
	    QExceptionList exception = new QExceptionList();
	    exception.printf("Exception occurred while saving configuration schedule in file {0}:\n\t{1}\n", schedFile.toString(), e.toString());
	    throw exception;
	}


    }
    

    public void performAddEvent(QSchedulerEntry entry)  
	throws QExceptionList
    {
	// An InstanceAlreadyExistException from the scheduler is ignored, so adding an entry the
	// scheduler already holds is not an error.
	try {
	    scheduler.performAddEvent(new QSchedulerEvent(scheduler, entry),
				      entry.getDate(),
				      entry.getPeriodInMillis(),
				      entry.getNbRepetitions());
	} catch (InstanceAlreadyExistException e) {
	} catch (InvalidPropertyValueException e) {

	    // The message reflects the first check that fails: a period of -5 gives the period message
	    // even if the repetitions are also negative, and the date is blamed only when both are
	    // non-negative.
	    QExceptionList exception = new QExceptionList();
	    
	    if(entry.getPeriodInMillis() < 0)
		exception.printf("Invalid period for schedule item: {0,number,integer} ms\n",entry.getPeriodInMillis());
	    else 
		if(entry.getNbRepetitions() < 0)
		    exception.printf("Invalid number of repetitions for schedule item: {0,number,integer}\n",entry.getNbRepetitions());
		else
		    exception.printf("The specified date is before the current date.\n");
	    
	    throw exception;
	}

    }

    public void performRemoveAllEvents()
    {
	scheduler.performRemoveAllEvents();
    }


}
