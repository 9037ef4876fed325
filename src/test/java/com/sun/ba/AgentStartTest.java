/*
 * Checks how the agent starts by launching it as a separate process through AgentProcess. It then
 * reads the agent's output, its pipe file, its exit code and its managed objects. A normal start
 * must open both the adaptor port and the directory port and report each configuration stage. A
 * missing device, or a configuration naming an undeclared service, must end with status 1, unless
 * -Dforce lets the agent start with no interfaces applied.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import org.junit.Test;

/** The agent's start and its error paths. */
public class AgentStartTest {

    static final String STARTED = "Bandwidth Manager Policy Agent successfully started.";
    /**
     * The filter names a service that no service block declares, so configuration checking fails
     * and reports "nosuchservice".
     */
    static final String BAD = "filter web {\n    services nosuchservice\n}\ninterface lo_out {\n"
            + "    rate 10000000\n}\nclass lo_out/web {\n    bandwidth 50\n    filters web\n}\n";

    @Test
    public void startsAppliesTheConfigurationAndServesBothPorts() throws Exception {
        AgentProcess a = new AgentProcess();
        StringBuffer pipe = a.pipe("ba.pipe");
        try (AgentProcess p = a.launch()) {
            // Both ports are awaited before invoke is used, since invoke reaches the agent through
            // the adaptor port.
            a.awaitPort(a.port);
            a.awaitPort(Integer.parseInt(a.property("dirPort")));
            String out = a.await(STARTED);
            assertTrue(out, out.contains("Loading configuration from file:ba.conf"));
            assertTrue(out, out.contains("Parsing of the configuration file complete."));
            assertTrue(out, out.contains("Configuration checking complete."));
            assertEquals(1, a.invoke("QDynamicConfMO", "getNbInterfaces"));
            // The pipe gets the same stage messages as the output, followed by an exit line whose
            // status is 0 on success.
            String piped = AgentProcess.await(pipe, "exit 0");
            assertTrue(piped, piped.startsWith("Loading configuration from file:ba.conf"));
            assertTrue(piped, piped.contains("Configuration checking complete.\n" + STARTED + "\nexit 0\n"));
        }
    }

    @Test
    public void aMissingDeviceOrAConfigurationWithErrorsEndsWithStatusOne() throws Exception {
        AgentProcess a = new AgentProcess();
        // Deleting the device file makes opening the driver fail, so the agent exits with status 1
        // before serving anything.
        a.device.delete();
        try (AgentProcess p = a.launch()) {
            assertEquals(1, a.exitCode());
            assertTrue(a.output(), a.output().contains("Unable to open Bandwidth Manager driver"));
        }
        a = new AgentProcess();
        a.write("ba.conf", BAD);
        StringBuffer pipe = a.pipe("ba.pipe");
        try (AgentProcess p = a.launch()) {
            assertEquals(1, a.exitCode());
            String piped = AgentProcess.await(pipe, "exit 1");
            assertTrue(piped, piped.contains("nosuchservice"));
            assertFalse(piped, piped.contains(STARTED));
        }
    }

    @Test
    public void forceInitialAndLightweight() throws Exception {
        AgentProcess a = new AgentProcess();
        a.write("ba.conf", BAD);
        // With -Dforce the bad configuration is still reported, but the agent starts with none of
        // its interfaces applied, so the count is 0.
        try (AgentProcess p = a.launch("-Dforce")) {
            a.awaitPort(a.port);
            assertTrue(a.output().contains("nosuchservice"));
            assertTrue(a.output().contains("starting Bandwidth Manager agent anyway."));
            assertEquals(0, a.invoke("QDynamicConfMO", "getNbInterfaces"));
        }
        // With -Dinitial the agent starts without loading any configuration file, so no loading
        // message appears.
        try (AgentProcess p = AgentProcess.started("-Dinitial")) {
            assertEquals(0, p.invoke("QDynamicConfMO", "getNbInterfaces"));
            assertFalse(p.output().contains("Loading configuration"));
        }
        a = new AgentProcess();
        // In lightweight mode the agent is expected to print the start message and then exit by
        // itself with status 0.
        a.setProperty("lightweight", "true");
        try (AgentProcess p = a.launch()) {
            assertEquals(0, a.exitCode());
            assertTrue(a.output().contains(STARTED));
        }
    }
}
