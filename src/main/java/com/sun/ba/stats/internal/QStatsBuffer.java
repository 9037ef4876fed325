package com.sun.ba.stats.internal;

import java.io.Serializable;

/**
 * Per-second byte rates read from the statistics FIFO, oldest first: one row per sample,
 * one column per buffered class; and the number of samples lost since the previous read.
 */
public class QStatsBuffer implements Serializable {

    private int[][] samples;
    private int nbLost;

    public QStatsBuffer(int[][] samples, int nbLost) {
	this.samples = samples;
	this.nbLost = nbLost;
    }

    public int[][] getSamples() {
	return samples;
    }

    public int getNbLost() {
	return nbLost;
    }
}
