/*
 * Tests QoS beans loaded from an M-Let file, remote file operations through QFile, and event
 * forwarding by listener stubs. withBean packs the compiled XxxBean class into a jar under
 * html/beans, writes an M-Let page naming it along with a class that cannot load, and starts the
 * agent. The tests then drive the bean through QDynamicConfMO and QLauncherSrvMO. Each stub is
 * registered on an agent managed object and forwards events to XxxBeanMO, whose output lines the
 * test awaits to see which events arrived.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import com.sun.ba.events.*;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.ObjectName;
import java.io.*;
import java.util.Arrays;
import java.util.List;
import java.util.jar.*;
import org.junit.Test;

/** QoS beans loaded by M-Let, remote file browsing, and event forwarding by listener stubs. */
public class BeansTest {

    /** The agent with XxxBean packed in html/beans/xxx.jar and named by an M-Let file, beside a bean that fails. */
    static AgentProcess withBean() throws Exception {
        AgentProcess a = new AgentProcess();
        File beans = a.file("html/beans");
        beans.mkdirs();
        try (JarOutputStream j = new JarOutputStream(new FileOutputStream(new File(beans, "xxx.jar")));
             InputStream in = XxxBean.class.getResourceAsStream("XxxBean.class")) {
            j.putNextEntry(new JarEntry("com/sun/ba/XxxBean.class"));
            j.write(in.readAllBytes());
        }
        // The second MLET tag names NoBean, which is not in the jar; loading it produces the
        // "exception occured while loading M-Let" message that the first test checks.
        a.write("html/beans/xxx.html", "<HTML><MLET CODE=com.sun.ba.XxxBean ARCHIVE=xxx.jar NAME=com.sun.ba.mo.XxxBeanMO>\n"
                + "<MLET CODE=com.sun.ba.NoBean ARCHIVE=xxx.jar NAME=NoBean></HTML>\n");
        // The value returned by launch is not kept; callers close the agent through the returned
        // object in their own try blocks.
        a.launch();
        a.awaitPort(a.port);
        a.await("successfully started.");
        return a;
    }

    @Test
    public void beansServeTheirProtocolAndStopWithTheAgent() throws Exception {
        try (AgentProcess a = withBean()) {
            assertTrue(a.output().contains("An exception occured while loading M-Let"));
            assertEquals(true, a.invoke("XxxBeanMO", "isActive"));
            QConfiguration conf = (QConfiguration) a.invoke("QDynamicConfMO", "performLoad", new QURL("file:ba.conf", false));
            QURL url = new QURL("xxx://host/saved", false);
            a.invoke("QDynamicConfMO", "performSave", url, conf);
            QConfiguration back = (QConfiguration) a.invoke("QDynamicConfMO", "performLoad", url);
            assertEquals(2, back.getNbInterfaces() + back.getNbFilters());
            assertEquals(url.toExternalForm(), back.getConfigURL().toExternalForm());
            try {
                // Loading a name the bean never saved fails, and the failure reaches the caller as
                // a QExceptionList naming performLoadXxx.
                a.invoke("QDynamicConfMO", "performLoad", new QURL("xxx://host/none", false));
                fail();
            } catch (QExceptionList x) {
                assertTrue(x.getMessage(), x.getMessage().contains("Unexpected exception during performLoadXxx"));
            }
            // A yyy URL also fails, with a message naming performLoadYyy instead.
            assertTrue(assertThrows(QExceptionList.class, () -> a.invoke("QDynamicConfMO", "performLoad",
                    new QURL("yyy://host/x", false))).getMessage().contains("during performLoadYyy"));
            // Resources: a file of the beans folder, an entry of a loaded archive, a missing one
            assertNotNull(a.invoke("QLauncherSrvMO", "performGetResource", "xxx.html"));
            // This entry exists only inside xxx.jar, so it is found through the archive loaded for
            // the bean rather than through the beans folder.
            assertNotNull(a.invoke("QLauncherSrvMO", "performGetResource", "com/sun/ba/XxxBean.class"));
            assertNull(a.invoke("QLauncherSrvMO", "performGetResource", "none.html"));
            // The device's stop line makes the agent exit with status 0. Its output must show the
            // bean stopped before it was deleted.
            a.device("stop");
            assertEquals(0, a.exitCode());
            String out = a.output();
            // Requiring an index above 0 also fails the check if "bean stopped" is missing, since
            // indexOf then gives -1.
            assertTrue(out, out.indexOf("bean stopped") > 0 && out.indexOf("bean deleted") > out.indexOf("bean stopped"));
        }
    }

    @Test
    public void fileBrowsingThroughQFile() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            // QFile is created inside the agent under the name QFileMO, so every path below is
            // resolved on the agent's side, starting from the agent's directory.
            a.newObject("com.sun.ba.config.internal.QFile", "QFileMO");
            String d = a.dir.getPath();
            assertEquals(true, a.invoke("QFileMO", "performMkdirs", d + "/sub/x"));
            List<?> l = Arrays.asList((String[]) a.invoke("QFileMO", "performListAbsPathAndDir", d));
            // Each listed entry is prefixed with d for a directory or f for a file, followed by
            // its absolute path.
            assertTrue(l.toString(), l.contains("d" + d + "/sub") && l.contains("f" + d + "/ba.conf"));
            // Listing a plain file rather than a directory gives null.
            assertNull(a.invoke("QFileMO", "performListAbsPathAndDir", d + "/ba.conf"));
            assertEquals(true, a.invoke("QFileMO", "performRenameTo", d + "/sub/x", d + "/sub/y"));
            assertEquals(Arrays.asList("y"), Arrays.asList((String[]) a.invoke("QFileMO", "performList", d + "/sub")));
            assertEquals(true, a.invoke("QFileMO", "performDelete", d + "/sub/y"));
            assertEquals(false, a.invoke("QFileMO", "performExists", d + "/sub/y"));
            assertEquals(a.file("ba.conf").length(), a.invoke("QFileMO", "performLength", d + "/ba.conf"));
        }
    }

    @Test
    public void listenerStubsForwardEachEventWrappedToTheirMo() throws Exception {
        try (AgentProcess a = withBean()) {
            Framework fw = new Framework(null, null);
            ObjectName mo = (ObjectName) AgentProcess.name("XxxBeanMO");
            // Each stub carries the local Framework and XxxBeanMO's name and forwards one listener
            // kind's events. The bean prints "bean got" followed by the wrapper class and then the
            // event class, which is the text awaited below.
            a.invoke("QDynamicConfMO", "addQClassListener", new QClassListenerStub(fw, mo));
            a.invoke("QDynamicConfMO", "addQFilterListener", new QFilterListenerStub(fw, mo));
            a.invoke("QDynamicConfMO", "addQConfigListener", new QConfigListenerStub(fw, mo));
            a.invoke("QStatsInterfaceMO", "addQStatsResetListener", new QStatsResetListenerStub(fw, mo));
            a.invoke("QStatsInterfaceMO", "addQFlowAddedListener", new QFlowAddedListenerStub(fw, mo));
            a.invoke("QStatsInterfaceMO", "addQFlowAccountingListener", new QFlowAccountingListenerStub(fw, mo));
            a.invoke("QDirMO", "addQDirListener", new QDirListenerStub(fw, mo));
            QIfName lo = new QIfName("lo", QIfName.OUT);
            QClass cl = new QClass(lo, "dyn");
            cl.setBandwidth(10);
            a.invoke("QDynamicConfMO", "performAddClass", cl, new QClassName(lo, "root"), null);
            a.await("bean got QClassEventMO QClassAddedEvent");
            // Each device line triggers one event kind: an ftp line adds a filter, a packet line a
            // flow, account the accounting, and reset a statistics reset.
            a.device("ftp lo_out/web 127.0.0.1 127.0.0.2 tcp 2000 2000");
            a.await("bean got QFilterEventMO QFilterAddedEvent");
            a.device("packet lo_out 127.0.0.1 127.0.0.2 6 1234 80 100");
            a.await("bean got QFlowAddedEventMO QFlowAddedEvent");
            a.device("account");
            a.await("bean got QFlowAccountingEventMO QFlowAccountingEvent");
            a.device("reset lo_out/web");
            a.await("bean got QStatsResetEventMO QStatsResetEvent");
            // Deleting an entry through the directory port, bound as admin, raises the directory
            // event forwarded to the bean.
            DirectoryTest.bind(Integer.parseInt(a.property("dirPort")), "simple", "cn=admin", "secret")
                    .destroySubcontext("cn=x,o=ba");
            a.await("bean got QDirEventMO QDirEvent");
            // a new stub for the same mo removes the listener: no more class or directory events
            a.invoke("QDynamicConfMO", "removeQClassListener", new QClassListenerStub(fw, mo));
            a.invoke("QDirMO", "removeQDirListener", new QDirListenerStub(fw, mo));
            // This removal and the second directory delete would each produce an event if their
            // listeners were still registered. The checks after stop show that neither arrived.
            a.invoke("QDynamicConfMO", "performRemoveClass", new QClassName(lo, "dyn"));
            DirectoryTest.bind(Integer.parseInt(a.property("dirPort")), "simple", "cn=admin", "secret")
                    .destroySubcontext("cn=y,o=ba");
            a.device("stop");
            // Stop sends a QStopEvent to the config listener that is still registered. Waiting for
            // it gives the full output the last two assertions inspect.
            String out = a.await("bean got QConfigEventMO QStopEvent");
            assertFalse(out, out.contains("QClassRemovedEvent"));
            // Equal first and last positions mean exactly one QDirEventMO line, from the first
            // delete only.
            assertEquals(out.indexOf("QDirEventMO"), out.lastIndexOf("QDirEventMO"));
        }
    }
}
