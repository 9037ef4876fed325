package com.sun.ba.events;

import com.sun.ba.stats.QClassStats;

import java.util.EventObject;

/**
 * The QStatsResetEvent class provides event notifications for resetting class statistics
 *
 */
public class QStatsResetEvent extends EventObject {

    /**
     * Stored as given and may be null. Without a toString override, EventObject's default text is
     * used.
     */
    private QClassStats target;

    /**
     * Constructs an instance of QStatsResetEvent with the source and target statistics
     *
     * @param source       the event source
     * @param target       the target class statistics
     */
    public QStatsResetEvent (Object source, QClassStats target) 
    {
	super(source);
	this.target = target;
    }

    /**
     * Returns the target QClassStats instance
     * @return the target QClassStats instance
     */
    public QClassStats getTarget() {
	return target;
    }
}
