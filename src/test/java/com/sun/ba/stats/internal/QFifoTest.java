package com.sun.ba.stats.internal;

import static org.junit.Assert.*;

import org.junit.Test;

/** QFifo is package-private and its rows never leave the agent's JVM uncopied, so it is checked here. */
public class QFifoTest {

    @Test(timeout = 20000)
    public void rowsReadAreCopiesAndADestroyedFifoRefusesReads() throws Exception {
        QFifo f = new QFifo(2, 1);
        f.write(new int[] {0});
        f.write(new int[] {0});
        int[] row = f.read(1).getSamples()[0];
        f.write(new int[] {0});
        f.write(new int[] {1000000}); // overwrites the slot of row
        assertEquals(0, row[0]);
        f.read(1);
        f.destroy();
        try {
            f.read(1);
            fail("read after destroy");
        } catch (InterruptedException e) {
        }
    }
}
