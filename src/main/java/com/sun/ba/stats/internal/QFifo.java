/*
 * Turns successive cumulative counter samples into per-second rates kept in a ring of size slots.
 * write stores each rate and counts overwritten ones as lost once full; read blocks until n rates
 * are buffered, then returns all of them with the lost count and empties the ring; destroy
 * interrupts a blocked reader.
 */
package com.sun.ba.stats.internal;

import com.sun.ba.common.QDebug;

import java.util.Date;

/**
 * Fixed-size ring buffer of per-second rate samples
 */
class QFifo {
    private int [][] items;
    private int index;
    private volatile int nb;
    private int size;
    private int lost;
    private int width;
    private int [] lastItem;
    private long lastTime;
    private Thread waitingThread;
    private boolean destroyed = false;

    public QFifo(int size, int width) {
	items = new int[size][width];
	this.size = size;
	this.width = width;
	QDebug.println(33554432, "QFifo.constructor: this = " + this + ", now = " + new Date());
    }

    public void finalize() {
	QDebug.println(33554432, "QFifo.finalize: this = " + this + ", now = " + new Date());
    }

    public synchronized void destroy() {
	destroyed = true;
	if (waitingThread != null) {
	    waitingThread.interrupt();
	}
    }

    public synchronized QStatsBuffer read(int n) throws InterruptedException {
	if (destroyed)
	    throw new InterruptedException("destroyed");
	// Rechecked after every wakeup; destroy's interrupt makes wait throw InterruptedException.
	while (n > nb) {
	    QDebug.println(33554432, "baStat.read : waiting ");
	    waitingThread = Thread.currentThread();
	    wait();
	    waitingThread = null;
	}
	// Copy last items
	int i;
	int rditems[][] = new int[nb][width];
	for (i = nb; i > 0; i--) {
	    // Oldest first: with size 4, index 1 and nb 2, it reads slots 3 then 0 into rows 0 and 1.
	    rditems[nb - i] = items[(index - i + size) % size].clone();
	}

	QStatsBuffer rdbuf = new QStatsBuffer(rditems, lost);
	nb = 0;
	lost = 0;
	return rdbuf;
    }

    public synchronized void write(int [] in) throws InterruptedException {

	long newtime = 0, delta;
	if (nb >= size) {
	    lost++;
	} else
	    nb++;

	// The first sample only sets the baseline, so nb is undone and no rate is stored.
	if (lastItem == null) {
	    lastItem = in;
	    lastTime = System.currentTimeMillis();
	    nb--;
	    return;
	}

	newtime = System.currentTimeMillis();

	delta = newtime - lastTime;
	QDebug.println(33554432, "delta : " + delta);
	// Avoids dividing by zero when two samples share a millisecond.
	if (delta == 0) delta = 1;

	for (int i = 0; i < width; i++) {
	    // Example: last 3000, in 5000, delta 500 gives 2000 * 1000 / 500 = 4000 per second.
	    long diff = in[i] - lastItem[i];
	    diff = (diff * 1000) / delta;
	    items[index][i] = (int) diff;
	}
	lastTime = newtime;
	index = (index + 1) % size;

	QDebug.println(33554432, "baStat.write : notifying ");
	notify();

	lastItem = in;
    }

    public synchronized int getNbLost() {
	return lost;
    }
}
