package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.QExceptionList;
import com.sun.ba.common.QHost;
import com.sun.ba.security.Crypt;
import com.sun.ba.security.QGuestLoginException;
import com.sun.jaw.impl.adaptor.security.AuthInfo;
import com.sun.jaw.reference.common.ObjectName;
import java.io.IOException;
import java.net.Socket;
import org.junit.Test;

/** Agent settings via the adaptor, saved to agent.properties; and write access by login. */
public class SettingsTest {

    static final String CONF = "QDynamicConfMO";

    static void refused(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("port " + port + " still served");
        } catch (IOException expected) {
        }
    }

    static void unauthorized(AgentProcess a) throws Exception {
        try {
            a.invoke(CONF, "getAgentPort");
            fail("no 401");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" 401"));
        }
    }

    @Test
    public void settingsApplyAndAreSaved() throws Exception {
        AgentProcess a = new AgentProcess();
        a.setProperty("netFlowHost", "127.0.0.1");
        try (AgentProcess x = a.launch()) {
            a.awaitPort(a.port);
            assertEquals("127.0.0.1", ((QHost) a.invoke(CONF, "getNetFlowHost")).getName());
            a.invoke(CONF, "setTimeout", 5);
            assertEquals(5, a.invoke(CONF, "getTimeout"));
            try {
                a.invoke(CONF, "setTimeout", -1);
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("Timeout value must be greater than 0.", e.getMessage());
            }
            a.invoke(CONF, "setLightweight", true);
            assertEquals("true", a.property("lightweight"));

            int oldDir = Integer.parseInt(a.property("dirPort")), dir = AgentProcess.freePort();
            a.invoke(CONF, "setDirPort", dir);
            a.awaitPort(dir);
            refused(oldDir);
            assertEquals("" + dir, a.property("dirPort"));

            a.invoke(CONF, "setPassword", Crypt.encrypt("secret", "n3w"));
            assertEquals("n3w", a.property("password"));
            unauthorized(a);
            a.password = "n3w";

            for (int i = 0; i < 2; i++) { // the second move starts from the adaptor's new name
                int old = a.port, port = AgentProcess.freePort();
                a.invoke(CONF, "setAgentPort", port);
                a.port = port;
                a.awaitPort(port);
                refused(old);
                assertEquals(port, a.invoke(CONF, "getAgentPort"));
                assertEquals("" + port, a.property("agentPort"));
            }
        }
    }

    @Test
    public void writeCallsNeedTheAgentsLogin() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.login = null;
            unauthorized(a);
            a.login = "admin";
            ObjectName adaptor = new ObjectName(AgentProcess.DOMAIN
                    + ":com.sun.jaw.reference.client.adaptor.AdaptorMO.protocol=http,port=" + a.port);
            a.call(new Object[] {"invoke", adaptor, "addUserAuthenticationInfo",
                new Object[] {new AuthInfo("guest", "pw")}});
            a.login = "guest";
            a.password = "pw";
            assertEquals(a.port, a.invoke(CONF, "getAgentPort"));
            try {
                a.invoke(CONF, "setLightweight", true);
                fail();
            } catch (QGuestLoginException e) {
                assertEquals("false", a.property("lightweight"));
            }
        }
    }

    @Test
    public void withoutLoginWriteCallsAreRefusedAndCallsInsideTheAgentRun() throws Exception {
        AgentProcess a = new AgentProcess();
        a.setProperty("login", null);
        try (AgentProcess x = a.launch()) {
            a.awaitPort(a.port);
            a.login = null;
            try {
                a.invoke(CONF, "performRestart", (Object) null);
                fail();
            } catch (QExceptionList e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("This action is not authorized because no login"));
            }
            a.device("restart 1");
            a.await("Bandwidth Manager Policy Agent successfully restarted.");
        }
    }
}
