package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QSchedulerEntry;
import com.sun.ba.common.QURL;
import java.util.Date;
import org.junit.Test;

/** Scheduled reconfiguration through QSchedulerMO, kept in baSchedule.obj. */
public class SchedulerTest {

    static QSchedulerEntry entry(long in, long period, int repetitions) {
        return new QSchedulerEntry(new Date(System.currentTimeMillis() + in), period, repetitions,
                new QURL("file:other.conf", true));
    }

    static QSchedulerEntry[] events(AgentProcess a) throws Exception {
        return (QSchedulerEntry[]) a.invoke("QSchedulerMO", "getListOfEvents");
    }

    static void set(AgentProcess a, QSchedulerEntry... list) throws Exception {
        a.invoke("QSchedulerMO", "setListOfEvents", (Object) list);
    }

    @Test
    public void anEntryRestartsWithItsURLAndTheListIsLoadedAgainAtStart() throws Exception {
        AgentProcess a = AgentProcess.started();
        try {
            a.write("other.conf", a.read("ba.conf"));
            set(a, entry(2000, 0, 1));
            assertEquals("file:other.conf", events(a)[0].getURL().toString());
            a.await("Loading configuration from file:other.conf");
            a.await("Bandwidth Manager Policy Agent successfully restarted.");
            assertTrue(a.read("ba_config.location").contains("file:other.conf"));
            assertEquals(0, events(a).length);

            QSchedulerEntry later = entry(3600000, 60000, 3);
            set(a, later);
            String[] errors = {"The specified date is before the current date.",
                "Invalid period for schedule item: -5 ms", "Invalid number of repetitions for schedule item: -1"};
            QSchedulerEntry[] bad = {entry(-60000, 0, 1), entry(60000, -5, 1), entry(60000, 1000, -1)};
            for (int i = 0; i < bad.length; i++) {
                try {
                    set(a, later, bad[i]);
                    fail(errors[i]);
                } catch (QExceptionList e) {
                    assertEquals(errors[i], e.getMessage().trim());
                }
                // the list in force before the call is back, and the file keeps it
                assertEquals(later.getDate(), events(a)[0].getDate());
            }
            a.close();
            a.launch().awaitPort(a.port);
            QSchedulerEntry[] loaded = events(a);
            assertEquals(1, loaded.length);
            assertEquals(later.getDate(), loaded[0].getDate());
            assertEquals(3, loaded[0].getNbRepetitions());
        } finally {
            a.close();
        }
    }
}
