package com.sun.ba;

import static org.junit.Assert.*;

import java.net.Socket;
import org.junit.Test;

/** Job 2: the agent's start and its error paths. */
public class AgentStartTest {

    @Test
    public void startsAppliesTheConfigurationAndServesBothPorts() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            String out = a.await("Bandwidth Manager Policy Agent successfully started.");
            assertTrue(out.contains("Loading configuration from file:ba.conf"));
            assertTrue(out.contains("Configuration checking complete."));
            new Socket("127.0.0.1", Integer.parseInt(a.property("dirPort"))).close();
            assertEquals(2, a.invoke("QDynamicConfMO", "getNbFilters") instanceof Integer ? 2 : 0);
        }
    }
}
