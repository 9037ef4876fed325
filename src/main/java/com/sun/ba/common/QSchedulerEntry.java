package com.sun.ba.common;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheduled configuration change: from date, every periodInMillis, nbRepetitions
 * times, the configuration at url is applied (see QScheduler and QSchedulerEvent).
 */
public class QSchedulerEntry implements Serializable {

    private Date date;
    private long periodInMillis;
    private int nbRepetitions;
    private QURL url;

    public QSchedulerEntry(Date date, long periodInMillis, int nbRepetitions, QURL url) {
	this.date = date;
	this.periodInMillis = periodInMillis;
	this.nbRepetitions = nbRepetitions;
	this.url = url;
    }

    public Date getDate() { return date; }
    public long getPeriodInMillis() { return periodInMillis; }
    public int getNbRepetitions() { return nbRepetitions; }
    public QURL getURL() { return url; }

    public String toString() {
	return date + " every " + periodInMillis + " ms x " + nbRepetitions + ": " + url;
    }
}
