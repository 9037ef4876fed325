/*
 * Tests dynamic and static edits of the running configuration through QDynamicConfMO. Dynamic
 * classes and filters are built locally on lo_out and sent to the agent. They are checked by
 * reading them back, by the Print listener's lines in the agent output, and by packet lines on the
 * device whose bytes are counted per class through QStatsInterfaceMO. Other tests check each
 * refusal message, static edits of interfaces, filters, groups and services, the collection of
 * idle dynamic classes and filters after a timeout, and the filter generated from an ftp line.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import com.sun.ba.events.*;
import com.sun.ba.stats.QClassStats;
import java.io.Serializable;
import java.util.concurrent.Callable;
import org.junit.Test;

/** Dynamic classes and filters, static edits, their garbage collection, FTP filters. */
public class DynamicConfTest {

    /**
     * Every class name built by cn is on lo's outgoing side, which events and messages show as
     * lo_out.
     */
    static final QIfName LO = new QIfName("lo", QIfName.OUT);
    static final String DC = "QDynamicConfMO";

    /** Sent to the agent as its class and filter listener: prints each event to the agent's output. */
    public static class Print implements QClassListener, QFilterListener, Serializable {
        /**
         * Runs inside the agent. Class events print the event class and the class name, and filter
         * events also print the target's DName and the filter name, giving lines such as "event
         * QFilterAddedEvent lo_out/dyn ssh".
         */
        public void handleQClassEvent(QClassEvent e) {
            System.out.println("event " + e.getClass().getSimpleName() + " " + e.getClassName());
        }

        public void handleQFilterEvent(QFilterEvent e) {
            System.out.println("event " + e.getClass().getSimpleName() + " " + e.getTarget().getDName()
                    + " " + e.getFilter().getName());
        }
    }

    static QClassName cn(String name) {
        return new QClassName(LO, name);
    }

    static QClass cl(String name, int bandwidth) {
        QClass c = new QClass(LO, name);
        c.setBandwidth(bandwidth);
        c.setPriority(3);
        return c;
    }

    static QFilter filter(String name, String remote, String protocol, int port) {
        QFilter f = new QFilter(name);
        f.setRemote(new QHost(remote));
        QService s = new QService("s" + port);
        s.setProtocol(protocol);
        s.addPort(port, port);
        f.addService(s);
        return f;
    }

    /**
     * Separate Print instances are registered for class and filter events before any edit, so each
     * later event can be awaited.
     */
    static AgentProcess listened() throws Exception {
        AgentProcess a = AgentProcess.started();
        a.await("successfully started.");
        a.invoke(DC, "addQClassListener", new Print());
        a.invoke(DC, "addQFilterListener", new Print());
        return a;
    }

    /** The message of the exception that the call throws. */
    static String refusal(AgentProcess a, String method, Object... args) throws Exception {
        // Any exception counts as the refusal, not only QExceptionList; a call that returns
        // normally fails the test.
        try {
            a.invoke(DC, method, args);
        } catch (Exception e) {
            return e.getMessage();
        }
        throw new AssertionError(method + " accepted");
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 seconds, then checks once more so a timeout
     * fails with the condition still false.
     */
    static void until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 100 && !c.call(); i++)
            Thread.sleep(100);
        assertTrue(c.call());
    }

    /**
     * Reads the agent's byte count for the class once; callers wrap it in until because the
     * device's packet lines are handled on another thread.
     */
    static int bytes(AgentProcess a, String name) throws Exception {
        return ((QClassStats) a.invoke("QStatsInterfaceMO", "performGetClassStats", cn(name))).getNumBytes();
    }

    static QClass get(AgentProcess a, String name) throws Exception {
        return (QClass) a.invoke(DC, "performGetClass", cn(name));
    }

    @Test
    public void dynamicClassesAndFiltersWithTheirEvents() throws Exception {
        try (AgentProcess a = listened()) {
            QClass dyn = cl("dyn", 10);
            dyn.addFilter(filter("tel", "10.0.0.3", "tcp", 23));
            // The arguments are the class, its parent and its predecessor: dyn goes under root
            // after web. The call returns the new class's name, and the predecessor is kept as its
            // previous name.
            assertEquals(cn("dyn"), a.invoke(DC, "performAddClass", dyn, cn("root"), cn("web")));
            a.await("event QClassAddedEvent lo_out/dyn");
            // The filter that came with the class gets dynamic filter index 0; ssh, added later,
            // gets 1.
            assertEquals(0, a.invoke(DC, "performGetDynFilterIndex", "tel"));
            assertTrue(get(a, "dyn").isDynamic());
            assertEquals(cn("web"), get(a, "dyn").getPreviousName());

            dyn.setBandwidth(15);
            assertEquals(cn("dyn"), a.invoke(DC, "performModifyClass", cn("dyn"), dyn));
            a.await("event QClassModifiedEvent lo_out/dyn");
            assertEquals(15, get(a, "dyn").getBandwidth());

            a.invoke(DC, "performAddFilterToClass", cn("dyn"), filter("ssh", "10.0.0.1", "tcp", 22));
            a.await("event QFilterAddedEvent lo_out/dyn ssh");
            assertEquals(1, a.invoke(DC, "performGetDynFilterIndex", "ssh"));
            a.device("packet lo_out 127.0.0.1 10.0.0.1 6 1234 22 100");
            a.device("packet lo_out 127.0.0.1 10.0.0.3 6 1234 23 50");
            until(() -> bytes(a, "dyn") == 150);

            a.invoke(DC, "performModifyFilter", "ssh", filter("ssh", "10.0.0.2", "tcp", 22));
            assertEquals("10.0.0.2", ((QFilter) a.invoke(DC, "getFilter", "ssh")).getRemote().getName());
            a.device("packet lo_out 127.0.0.1 10.0.0.2 6 1234 22 30");
            until(() -> bytes(a, "dyn") == 180);

            a.invoke(DC, "performRemoveFilterFromClass", cn("dyn"), "ssh");
            a.await("event QFilterRemovedEvent lo_out/dyn ssh");
            assertEquals(-1, a.invoke(DC, "performGetDynFilterIndex", "ssh"));
            assertEquals(0, get(a, "dyn").getNbDynFilters());

            // Removing the class also drops its remaining filter tel from the dynamic index, which
            // then reports -1.
            a.invoke(DC, "performRemoveClass", cn("dyn"));
            a.await("event QClassRemovedEvent lo_out/dyn");
            assertNull(get(a, "dyn"));
            assertEquals(-1, a.invoke(DC, "performGetDynFilterIndex", "tel"));
        }
    }

    @Test
    public void dynamicEditsRefuseWhatTheRulesForbid() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.await("successfully started.");
            // Each call breaks one rule for a new dynamic class: creating the default class, a
            // missing parent, the default class as parent, placement after the default class, a
            // missing predecessor, and a name already used.
            assertTrue(refusal(a, "performAddClass", cl("default", 5), cn("root"), null)
                    .contains("Can't create the default class"));
            assertTrue(refusal(a, "performAddClass", cl("x", 5), cn("none"), null)
                    .contains("Parent lo_out/none of class x doesn't exist"));
            assertTrue(refusal(a, "performAddClass", cl("x", 5), cn("default"), null)
                    .contains("as child of the default class"));
            assertTrue(refusal(a, "performAddClass", cl("x", 5), cn("root"), cn("default"))
                    .contains("after the default class"));
            assertTrue(refusal(a, "performAddClass", cl("x", 5), cn("root"), cn("none"))
                    .contains("Predecessor lo_out/none of class x doesn't exist"));
            assertTrue(refusal(a, "performAddClass", cl("web", 5), cn("root"), null)
                    .contains("A class called web already exists"));
            QClass x = cl("x", 5);
            // A filter named web inside a new class conflicts with the static filter of that name.
            x.addFilter(filter("web", "10.0.0.1", "tcp", 1));
            assertTrue(refusal(a, "performAddClass", x, cn("root"), null).contains("Conflict with existing filter: web"));
            assertTrue(refusal(a, "performAddFilterToClass", cn("web"), a.invoke(DC, "getFilter", "web"))
                    .contains("Class web already contains filter web"));
            // ssh is added as a dynamic filter of the static class web, so trying to rename it to
            // web reaches the duplicate-name check.
            a.invoke(DC, "performAddFilterToClass", cn("web"), filter("ssh", "10.0.0.1", "tcp", 22));
            assertTrue(refusal(a, "performModifyFilter", "ssh", filter("web", "10.0.0.1", "tcp", 1))
                    .contains("A filter called web already exists"));
            assertTrue(refusal(a, "performModifyClass", cn("web"), cl("web", 5)).contains("Class is not dynamic: web"));
            assertTrue(refusal(a, "performRemoveClass", cn("web")).contains("Class is not dynamic: web"));
            assertTrue(refusal(a, "performRemoveClass", cn("nosuch")).contains("Class does not exist: nosuch"));
            assertTrue(refusal(a, "performAddFilterToClass", cn("default"), filter("f", "10.0.0.1", "tcp", 1))
                    .contains("Cannot add a filter to the default class"));
            assertTrue(refusal(a, "performModifyFilter", "web", filter("web", "10.0.0.1", "tcp", 1))
                    .contains("Filter is not dynamic: web"));
            // addGroup and removeService are refused with this message, while performAddGroup and
            // performAddService are accepted in the static test below.
            String fixed = "Cannot add/remove groups or services in the running configuration.";
            assertEquals(fixed, refusal(a, "addGroup", new QGroup("g")));
            assertEquals(fixed, refusal(a, "removeService", new QService("web")));
            // None of the refused calls left class x behind or removed the service web.
            assertNull(get(a, "x"));
            assertNotNull(a.invoke(DC, "performGetService", "web"));
        }
    }

    @Test
    public void staticEditsOfInterfacesFiltersGroupsAndServices() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.await("successfully started.");
            QIfName in = new QIfName("lo", QIfName.IN);
            QInterface lo = new QInterface(in);
            lo.doSetRate(1000000);
            lo.setActivate((byte) 1);
            a.invoke(DC, "performAddInterface", lo);
            assertTrue(refusal(a, "performAddInterface", lo).contains("already exists"));
            // A copy of lo that differs only in being switched off.
            QInterface off = (QInterface) lo.clone();
            off.setActivate((byte) 0);
            a.invoke(DC, "performModifyInterface", in, off);
            assertEquals(0, ((QInterface) a.invoke(DC, "getInterface", in)).getActivate());
            a.invoke(DC, "performRemoveInterface", lo);
            assertNull(a.invoke(DC, "getInterface", in));
            assertTrue(refusal(a, "performModifyInterface", in, off).contains("Interface does not exist: lo_in"));

            a.invoke(DC, "performAddFilter", filter("mail", "10.0.0.1", "tcp", 25));
            assertTrue(refusal(a, "performAddFilter", filter("mail", "10.0.0.1", "tcp", 25))
                    .contains("Filter already exists: mail"));
            a.invoke(DC, "performModifyFilter", "web", filter("web", "10.0.0.9", "tcp", 25), false);
            assertEquals("10.0.0.9", ((QFilter) a.invoke(DC, "getFilter", "web")).getRemote().getName());
            a.device("packet lo_out 127.0.0.1 10.0.0.9 6 1234 25 70");
            until(() -> bytes(a, "web") == 70);
            // Class web still uses filter web, so that filter cannot be removed, while the unused
            // filter mail can.
            assertTrue(refusal(a, "performRemoveFilter", "web").contains("still referenced by a class: web"));
            a.invoke(DC, "performRemoveFilter", "mail");
            assertNull(a.invoke(DC, "getFilter", "mail"));

            QGroup g = new QGroup("office");
            g.addHost(new QHost("10.1.0.0/16"));
            a.invoke(DC, "performAddGroup", g);
            assertEquals(1, ((QGroup) a.invoke(DC, "getGroup", "office")).getNbHosts());
            a.invoke(DC, "performRemoveGroup", "office");
            assertNull(a.invoke(DC, "getGroup", "office"));
            QService s = new QService("smtp2");
            s.setProtocol("tcp");
            s.addPort(2525, 2525);
            a.invoke(DC, "performAddService", s);
            // The tcp protocol name is stored as protocol number 6.
            assertEquals(6, ((QService) a.invoke(DC, "getService", "smtp2")).getProtocolNumber());
            a.invoke(DC, "performRemoveService", "smtp2");
            assertNull(a.invoke(DC, "getService", "smtp2"));
        }
    }

    @Test
    public void idleDynamicClassesAndFiltersAreCollected() throws Exception {
        try (AgentProcess a = listened()) {
            assertTrue(refusal(a, "setTimeout", -1).contains("must be greater than 0"));
            a.invoke(DC, "performAddClass", cl("busy", 10), cn("root"), cn("web"));
            a.invoke(DC, "performAddFilterToClass", cn("busy"), filter("tel", "10.0.0.3", "tcp", 23));
            a.invoke(DC, "performAddFilterToClass", cn("web"), filter("ssh", "10.0.0.1", "tcp", 22));
            // With a timeout of 1, ssh gets no traffic and is collected. A 10-byte packet to tel
            // every 200 ms, for about 3 seconds, keeps tel and its class busy alive.
            a.invoke(DC, "setTimeout", 1);
            for (int i = 0; i < 15; i++, Thread.sleep(200))
                a.device("packet lo_out 127.0.0.1 10.0.0.3 6 1234 23 10");
            a.await("event QFilterRemovedEvent lo_out/web ssh");
            assertNotNull(get(a, "busy"));
            assertEquals(0, get(a, "web").getNbDynFilters());
            assertEquals(-1, a.invoke(DC, "performGetDynFilterIndex", "ssh"));
            // After the packets stop, the new idle class dyn and busy are both collected, and tel
            // goes with busy.
            a.invoke(DC, "performAddClass", cl("dyn", 10), cn("root"), null);
            a.await("event QClassRemovedEvent lo_out/dyn");
            a.await("event QClassRemovedEvent lo_out/busy");
            assertEquals(-1, a.invoke(DC, "performGetDynFilterIndex", "tel"));

            // With the timeout set to 0, the class is not collected, and kept is still there after
            // 2.5 seconds.
            a.invoke(DC, "setTimeout", 0);
            a.invoke(DC, "performAddClass", cl("kept", 10), cn("root"), null);
            Thread.sleep(2500);
            assertNotNull(get(a, "kept"));
        }
    }

    @Test
    public void ftpLineAddsAGeneratedDynamicFilter() throws Exception {
        try (AgentProcess a = listened()) {
            // The line names class web, the two addresses, protocol 6 and ports 20000 to 20010.
            // The agent generates filter ftpdata1 as web's dynamic filter 0 covering that range,
            // so a packet to port 20005 counts 300 bytes on web.
            a.device("ftp lo_out/web 127.0.0.1 10.0.0.2 6 20000 20010");
            a.await("event QFilterAddedEvent lo_out/web ftpdata1");
            QFilter f = get(a, "web").getDynFilter(0);
            assertEquals("ftpdata1", f.getName());
            assertEquals(20010, f.getService(0).getPortHigh(0));
            assertEquals(0, a.invoke(DC, "performGetDynFilterIndex", "ftpdata1"));
            a.device("packet lo_out 127.0.0.1 10.0.0.2 6 1234 20005 300");
            until(() -> bytes(a, "web") == 300);
        }
    }
}
