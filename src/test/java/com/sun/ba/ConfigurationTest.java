/*
 * Tests loading, saving, restarting, stopping and starting configurations in a running agent,
 * through QDynamicConfMO and through command lines on the device. Helpers build file URLs, print a
 * configuration to text for comparison, assemble configuration files from a fixed service, filter
 * and lo_out interface plus extra parts, and poll class statistics. The restart test counts
 * traffic before a restart. It then checks that unchanged classes keep their handles and counters,
 * while changed, removed and added classes follow the new file.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import com.sun.ba.events.QConfigEvent;
import com.sun.ba.events.QConfigListener;
import com.sun.ba.stats.QClassStats;
import java.io.*;
import org.junit.Test;

/** Loading, saving, restarting, stopping and starting the configuration. */
public class ConfigurationTest {

    static final String DC = "QDynamicConfMO";
    static final String DNS = "filter dns {\n    remote 127.0.0.3\n}\n";
    /**
     * Adds a second interface, lo_in, with one class; appending it raises the interface count from
     * 1 to 2.
     */
    static final String LO_IN = "interface lo_in {\n    rate 1000000\n}\nclass lo_in/all {\n    bandwidth 50\n}\n";

    /** A config listener that, sent into the agent, prints each event it gets. */
    public static class Printer implements QConfigListener, Serializable {
        /**
         * Runs inside the agent once registered, so its lines appear in the agent's output, where
         * await finds them.
         */
        public void handleQConfigEvent(QConfigEvent e) {
            System.out.println("config event " + e.getClass().getSimpleName() + " " + e.getConfigURL());
        }
    }

    static QURL url(String file) {
        // A file URL with no host; the tests pass both names relative to the agent's directory and
        // absolute paths.
        return new QURL("file", null, file);
    }

    static String text(QConfiguration c) {
        // Closing the PrintWriter flushes the printed configuration into the StringWriter before
        // its text is read.
        StringWriter s = new StringWriter();
        try (PrintWriter w = new PrintWriter(s)) {
            c.print(w);
        }
        return s.toString();
    }

    /**
     * Every file built here has the web service, the web filter and lo_out with its default and
     * web classes. Extra filters go after filter web, and extra classes or interfaces go after
     * class web.
     */
    static String conf(String filters, String classes) {
        return "service web {\n    protocol tcp\n    ports 80\n}\nfilter web {\n    services web\n}\n" + filters
                + "interface lo_out {\n    rate 10000000\n    default_class yes\n}\n"
                + "class lo_out/default {\n    bandwidth 10\n}\nclass lo_out/web {\n    bandwidth 40\n"
                + "    filters web\n}\n" + classes;
    }

    static QClass cl(AgentProcess a, String name) throws Exception {
        return (QClass) a.invoke(DC, "performGetClass", QClassName.parse(name));
    }

    /** The class's byte count once it is n (the device's lines are read on another thread). */
    static int bytes(AgentProcess a, String name, int n) throws Exception {
        // Reads at most 50 times, waiting 100 ms before every read but the first, about 5 seconds
        // in all. It returns the last value even if that never reached n, so the caller's
        // assertEquals shows the real count.
        int b = -1;
        for (int i = 0; i < 50 && b != n; i++) {
            Thread.sleep(i > 0 ? 100 : 0);
            b = ((QClassStats) a.invoke("QStatsInterfaceMO", "performGetClassStats", QClassName.parse(name)))
                    .getNumBytes();
        }
        return b;
    }

    /**
     * Fails the test unless the call throws a QExceptionList, and returns that exception's
     * message.
     */
    static String error(org.junit.function.ThrowingRunnable r) {
        return assertThrows(QExceptionList.class, r).getMessage();
    }

    @Test
    public void loadsAndSavesConfigurations() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            QConfiguration c = (QConfiguration) a.invoke(DC, "performLoad", url("ba.conf"));
            assertEquals(1, c.getNbInterfaces());
            QClass web = c.getClass(QClassName.parse("lo_out/web"));
            assertEquals(80, web.getMaxBandwidth());
            assertEquals("web", web.getFilter(0).getName());
            assertEquals(8080, c.getService("web").getPortLow(1));

            // Saving over an existing file first copies it to mine.conf.bak. The new file keeps
            // the old leading comment lines and replaces everything after them, so "timeout 0" is
            // dropped.
            a.write("mine.conf", "# mine\n# kept\ntimeout 0\n");
            a.invoke(DC, "performSave", url("mine.conf"), c);
            assertEquals("# mine\n# kept\ntimeout 0\n", a.read("mine.conf.bak"));
            assertEquals("# mine\n# kept\n" + text(c), a.read("mine.conf"));

            String path = a.file("new.conf").getPath();
            // Saving twice makes the second save go over a file the agent generated. The pattern
            // checks the result still has a single generated header, a blank line and then
            // comment-free configuration text.
            a.invoke(DC, "performSave", url(path), c);
            a.invoke(DC, "performSave", url(path), c);
            String saved = a.read("new.conf");
            assertTrue(saved, saved.matches("#\n# Configuration file generated on [^\n]+ at [^\n]+\n#\n\n[^#]*"));
            assertEquals(text(c), saved.substring(saved.indexOf("\n\n") + 2));
            // Loading the saved file and printing it gives back the same text, so save and load
            // round-trip.
            assertEquals(text(c), text((QConfiguration) a.invoke(DC, "performLoad", url(path))));

            a.file("sub").mkdir();
            assertEquals("sub is a directory.\n",
                    error(() -> a.invoke(DC, "performSave", url("sub"), c)));
            // No bean is registered for xyz URLs, so load and save both fail with the same
            // message.
            String none = "No m-bean handling 'xyz' configuration URLs is installed: xyz://h/c\n";
            QURL xyz = new QURL("xyz", "h", "/c");
            assertEquals(none, error(() -> a.invoke(DC, "performLoad", xyz)));
            assertEquals(none, error(() -> a.invoke(DC, "performSave", xyz, c)));
        }
    }

    @Test
    public void restartAppliesOnlyTheDifferences() throws Exception {
        AgentProcess a = new AgentProcess();
        a.write("ba.conf", conf("filter mail {\n    remote 10.0.0.1\n}\n" + DNS + "filter old {\n    remote 10.0.0.9\n}\n", "class lo_out/mail {\n    bandwidth 20\n"
                + "    filters mail\n}\nclass lo_out/gone {\n    bandwidth 5\n}\nclass lo_out/mover {\n    bandwidth 5\n"
                + "    filters dns\n}\n"));
        a.write("new.conf", conf("filter mail {\n    remote 127.0.0.2\n}\n" + DNS, "class lo_out/mail {\n    bandwidth 30\n"
                + "    filters mail\n}\nclass lo_out/mover {\n    parent web\n    bandwidth 50\n"
                + "    filters dns\n}\n"
                + "class lo_out/fresh {\n    bandwidth 5\n}\n" + LO_IN));
        // The location file holds a comment line and the current URL; the restart rewrites the URL
        // line and keeps the comment.
        a.write("ba_config.location", "# where\nfile:ba.conf\n");
        try (AgentProcess p = a.launch()) {
            a.awaitPort(a.port);
            // The 1500 bytes counted on lo_out/web before the restart must still be there
            // afterwards, which shows the unchanged class kept its counters.
            a.device("packet lo_out 127.0.0.1 127.0.0.1 6 40000 80 1500");
            int web = cl(a, "lo_out/web").getHandle(), mail = cl(a, "lo_out/mail").getHandle();
            a.invoke(DC, "addQConfigListener", new Printer());
            // The new directory port is set only as a property before the restart; awaiting it
            // afterwards shows the restart started the directory service there.
            int dirPort = AgentProcess.freePort();
            a.setProperty("dirPort", "" + dirPort);

            a.invoke(DC, "performRestart", url("new.conf"));
            a.await("Bandwidth Manager Policy Agent successfully restarted.");
            a.await("config event QConfigChangedEvent file:new.conf");
            assertEquals("# where\nfile:new.conf\n", a.read("ba_config.location"));
            a.awaitPort(dirPort);

            assertEquals(web, cl(a, "lo_out/web").getHandle());
            assertEquals(1500, bytes(a, "lo_out/web", 1500));
            QClass m = cl(a, "lo_out/mail");
            assertEquals(mail, m.getHandle());
            assertEquals(30, m.getBandwidth());
            assertNull(cl(a, "lo_out/gone"));
            assertNotEquals(65535, cl(a, "lo_out/fresh").getHandle());
            assertEquals("lo_out/web", cl(a, "lo_out/mover").getParentName().toString());
            assertEquals(2, a.invoke(DC, "getNbInterfaces"));
            assertNotEquals(65535, cl(a, "lo_in/all").getHandle());
            a.invoke(DC, "performAddFilter", new QFilter("old")); // dropped by the restart: added again

            a.device("packet lo_out 127.0.0.1 127.0.0.2 17 5000 5000 100");
            a.device("packet lo_out 127.0.0.1 127.0.0.3 17 5000 53 200");
            assertEquals(100, bytes(a, "lo_out/mail", 100));
            assertEquals(200, bytes(a, "lo_out/mover", 200));
            assertEquals(0, bytes(a, "lo_out/default", 0));
        }
    }

    @Test
    public void restartRequestedOnTheDevice() throws Exception {
        AgentProcess a = new AgentProcess();
        // plain is the configuration as AgentProcess wrote it; appending LO_IN gives the starting
        // file two interfaces.
        String plain = a.read("ba.conf");
        a.write("ba.conf", plain + LO_IN);
        try (AgentProcess p = a.launch()) {
            a.awaitPort(a.port);
            assertEquals(2, a.invoke(DC, "getNbInterfaces"));
            a.write("ba.conf", plain);
            StringBuffer pipe = a.pipe("ba.pipe.3");
            // The number after restart matches the suffix of the pipe file the test listens on,
            // where this restart's messages and exit line are written.
            a.device("restart 3");
            String out = AgentProcess.await(pipe, "exit 0");
            assertTrue(out, out.startsWith("Loading configuration from file:ba.conf\n"));
            assertTrue(out, out.contains("Configuration checking complete.\n"
                    + "Bandwidth Manager Policy Agent successfully restarted.\nexit 0\n"));
            assertEquals(1, a.invoke(DC, "getNbInterfaces"));
            assertNull(a.invoke(DC, "performGetClass", QClassName.parse("lo_in/all")));

            // A restart that fails checking reports exit 1 and leaves the running configuration in
            // place, so lo_out/web still exists.
            a.write("ba.conf", plain.replace("services web", "services nosuchservice"));
            pipe = a.pipe("ba.pipe.4");
            a.device("restart 4");
            out = AgentProcess.await(pipe, "exit 1");
            assertTrue(out, out.contains("nosuchservice"));
            assertNotNull(cl(a, "lo_out/web"));
        }
    }

    @Test
    public void stopAndStartTheConfiguration() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            // Stopping leaves no interfaces, performStart applies the configuration again, and a
            // second start while one is active is refused.
            a.invoke(DC, "performStop");
            a.await("Bandwidth Manager Policy Agent successfully stopped.");
            assertEquals(0, a.invoke(DC, "getNbInterfaces"));
            a.invoke(DC, "performStart");
            assertEquals(1, a.invoke(DC, "getNbInterfaces"));
            assertEquals("A configuration is already active.\n",
                    error(() -> a.invoke(DC, "performStart")));

            a.invoke(DC, "performStop");
            a.write("alt.conf", a.read("ba.conf").replace("lo_out/web", "lo_out/alt"));
            // The device's start line loads the named file. The class appears only after the
            // loading message, so it is polled for up to about 5 seconds.
            a.device("start alt.conf");
            a.await("Loading configuration from file:alt.conf");
            for (int i = 0; i < 50 && cl(a, "lo_out/alt") == null; i++)
                Thread.sleep(100);
            assertNotNull(cl(a, "lo_out/alt"));
            assertNull(cl(a, "lo_out/web"));

            // split gives one more piece than there are occurrences, so a difference of one means
            // stop printed exactly one more stop message before exiting.
            int stops = a.output().split("successfully stopped").length;
            a.device("stop");
            assertEquals(0, a.exitCode());
            assertEquals(stops + 1, a.output().split("successfully stopped").length);
        }
    }
}
