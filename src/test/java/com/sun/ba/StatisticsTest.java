/*
 * Starts an agent process for each test, hands it packet lines and control lines through a.device,
 * and checks through remote invoke calls that the agent's state matches the traffic. The checked
 * state covers class byte and packet counts, per-flow stats, top-N flow lists, buffered polling
 * samples, listener events and NetFlow v5 datagrams. pkt builds the packet lines. counted polls
 * the root packet count so that assertions run only after the driver has taken every line. refused
 * checks that a call fails with a QExceptionList naming the bad class. try-with-resources closes
 * each agent even when an assertion fails.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import com.sun.ba.events.*;
import com.sun.ba.mo.*;
import com.sun.ba.stats.*;
import com.sun.ba.stats.internal.QStatsBuffer;
import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.ObjectName;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.Test;

/** Class and flow statistics, the polling threads, flow and reset events, NetFlow. */
public class StatisticsTest {

    static final QIfName LO = new QIfName("lo", QIfName.OUT);
    /**
     * The expected error texts show these names print as interface and class, for example
     * lo_out/web.
     */
    static final QClassName WEB = cn("web"), DEF = cn("default"), ROOT = cn("root");

    static QClassName cn(String c) {
        return new QClassName(LO, c);
    }

    /** A packet line on lo_out from 127.0.0.1:sport to 127.0.0.2:dport (80 is web, else default). */
    static String pkt(int sport, int dport, int bytes) {
        // The fields are interface, source address, destination address, protocol 6 (TCP), source
        // port, destination port and byte count.
        return "packet lo_out 127.0.0.1 127.0.0.2 6 " + sport + " " + dport + " " + bytes;
    }

    static QClassStats stats(AgentProcess a, QClassName c) throws Exception {
        return (QClassStats) a.invoke("QStatsInterfaceMO", "performGetClassStats", c);
    }

    /** Waits until the driver has counted n packets at the interface root. */
    static void counted(AgentProcess a, int n) throws Exception {
        // n is the total since the agent started, not since the last call. Polling stops after 100
        // tries of 50 ms, about 5 seconds, and the assertion then fails on a count that is too low
        // or too high instead of hanging.
        for (int i = 0; i < 100 && stats(a, ROOT).getNumPackets() < n; i++)
            Thread.sleep(50);
        assertEquals(n, stats(a, ROOT).getNumPackets());
    }

    static void refused(AgentProcess a, String mo, String method, Object arg, String text) throws Exception {
        try {
            a.invoke(mo, method, arg);
            // fail throws an AssertionError, which is not a QExceptionList, so it passes through
            // the catch and fails the test.
            fail(method + " accepted " + arg);
        } catch (QExceptionList e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void classStatsCountPacketsOfClassesAndRoot() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            // Contrary to the pkt comment, the test expects the port 8080 packet in web: web gets
            // 700+300=1000 bytes in 2 packets, default gets only the 50-byte port 53 packet, and
            // root gets 1050.
            a.device(pkt(1000, 80, 700) + "\n" + pkt(1001, 8080, 300) + "\n" + pkt(1002, 53, 50));
            counted(a, 3);
            QClassStats s = stats(a, WEB);
            assertEquals(1000, s.getNumBytes());
            assertEquals(2, s.getNumPackets());
            assertEquals(WEB, s.getClassName());
            assertEquals(1050, stats(a, ROOT).getNumBytes());
            // The byte counts come back in the order of the Vector: default 50, web 1000, root
            // 1050.
            int[] b = (int[]) a.invoke("QStatsInterfaceMO", "performGetClassBytes",
                    new Vector<>(Arrays.asList(DEF, WEB, ROOT)));
            assertArrayEquals(new int[] {50, 1000, 1050}, b);
            refused(a, "QStatsInterfaceMO", "performGetClassStats", cn("nope"), "Class does not exist: lo_out/nope");
            refused(a, "QStatsInterfaceMO", "performGetClassStats", new QClassName(new QIfName("lo", QIfName.IN),
                    "root"), "lo_in/root");
            // A single unknown name in the list is enough to refuse the whole call.
            refused(a, "QStatsInterfaceMO", "performGetClassBytes", new Vector<>(Arrays.asList(WEB, cn("nope"))),
                    "lo_out/nope");
        }
    }

    @Test
    public void flowStatsAndTopNFlows() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            int[] bytes = {3000, 1000, 5000, 2000, 4000};
            // Source port 2000 sends twice: 500 bytes here and 3000 in the loop, so its flow holds
            // 3500 bytes in 2 packets. The loop adds one flow for each of ports 2000 to 2004, and
            // the port 53 packet makes 7 packets in all.
            StringBuilder b = new StringBuilder(pkt(2000, 80, 500));
            for (int i = 0; i < bytes.length; i++)
                b.append('\n').append(pkt(2000 + i, 80, bytes[i]));
            a.device(b + "\n" + pkt(3000, 53, 10));
            counted(a, 7);
            QFlow[] f = (QFlow[]) a.invoke("QStatsInterfaceMO", "performGetFlowStats", WEB);
            assertEquals(5, f.length);
            QFlow first = null;
            for (QFlow x : f)
                if (x.getSrcPort() == 2000)
                    first = x;
            assertEquals(3500, first.getNumBytes());
            assertEquals(2, first.getNumPackets());
            assertEquals(WEB, first.getClassName());
            assertArrayEquals(new byte[] {127, 0, 0, 2}, first.getDstAddr());
            assertEquals(6, first.getProtocol());
            assertEquals(80, first.getDstPort());
            // The root's flow list adds the one default flow to the 5 web flows.
            assertEquals(6, ((QFlow[]) a.invoke("QStatsInterfaceMO", "performGetFlowStats", ROOT)).length);
            // Ranked by bytes, the flows are port 2002 with 5000, port 2004 with 4000, then port
            // 2000 with 3500, which beats port 2001 with its 1000.
            QFlow[] top = (QFlow[]) a.invoke("QStatsInterfaceMO", "snmpGetTopNFlows", WEB, 3);
            assertEquals(3, top.length);
            assertEquals(5000, top[0].getNumBytes());
            assertEquals(4000, top[1].getNumBytes());
            assertEquals(3500, top[2].getNumBytes());
            // Asking for more flows than exist returns only the 5 that exist.
            assertEquals(5, ((QFlow[]) a.invoke("QStatsInterfaceMO", "snmpGetTopNFlows", WEB, 9)).length);
            refused(a, "QStatsInterfaceMO", "performGetFlowStats", cn("nope"), "lo_out/nope");
        }
    }

    /** Makes a polling thread take a sample now and then sleep a long period. */
    static void sample(AgentProcess a, String mo) throws Exception {
        // 600000 ms is ten minutes, so no sample is taken during a test unless a test forces one
        // this way.
        a.invoke(mo, "setPollingInterval", 600000);
    }

    @Test
    public void statsThreadBuffersRatesAndKeepsARemovedClassSlot() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            QClass dyn = new QClass(LO, "dyn");
            dyn.setBandwidth(10);
            QClassName dn = (QClassName) a.invoke("QDynamicConfMO", "performAddClass", dyn, ROOT, null);
            a.newObject("com.sun.ba.stats.internal.QStatsThread", "QStatsThreadMO");
            // The class order fixes the sample columns: 0 is web, 1 is dyn, 2 is root.
            a.invoke("QStatsThreadMO", "setBufferedClassList", new Vector<>(Arrays.asList(WEB, dn, ROOT)));
            a.invoke("QStatsThreadMO", "performStartBuffering");
            sample(a, "QStatsThreadMO");
            // This read drains the first sample, so each round below reads exactly the one sample
            // that it took.
            a.invoke("QStatsThreadMO", "getBufferedStats");
            for (int round = 1; round <= 2; round++) {
                a.device(pkt(1000, 80, 4000) + (round == 2 ? "\n" + pkt(1000, 53, 4000) : ""));
                // Round 1 has sent 1 packet so far, and round 2 brings the total to 3.
                counted(a, 2 * round - 1);
                if (round == 2)
                    a.invoke("QDynamicConfMO", "performRemoveClass", dn);
                sample(a, "QStatsThreadMO");
                int[][] s = ((QStatsBuffer) a.invoke("QStatsThreadMO", "getBufferedStats")).getSamples();
                assertEquals(1, s.length);
                assertEquals(3, s[0].length);
                assertTrue(s[0][0] > 0);
                assertEquals(0, s[0][1]);
                // In round 1 only web traffic flowed, so root equals web. In round 2 the port 53
                // packet makes root larger.
                assertTrue(round == 1 ? s[0][2] == s[0][0] : s[0][2] > s[0][0]);
            }
            // two samples in one read come oldest first: the web burst, then the default one
            a.device(pkt(1000, 80, 4000));
            counted(a, 4);
            sample(a, "QStatsThreadMO");
            Thread.sleep(1000);
            a.device(pkt(1000, 53, 4000));
            counted(a, 5);
            sample(a, "QStatsThreadMO");
            Thread.sleep(1000);
            int[][] s = ((QStatsBuffer) a.invoke("QStatsThreadMO", "getBufferedStats")).getSamples();
            assertEquals(2, s.length);
            // The first buffered sample holds the web burst. The second holds only the default
            // packet, so its web column is 0.
            assertTrue(s[0][0] > 0 && s[1][0] == 0);
        }
    }

    /** Asks for the top two flows on a thread of its own, as a second client; top[0] gets the answer. */
    static Thread askTopFlows(AgentProcess a, Object[] top) throws InterruptedException {
        Thread t = new Thread(() -> {
            try {
                // The test expects this call to wait for the thread's next sample rather than
                // answer at once.
                top[0] = a.invoke("QFlowsThreadMO", "performGetTopNFlows", 2);
            } catch (Exception e) {
                // A failure is stored rather than lost, so the cast in the caller fails visibly.
                top[0] = e;
            }
        });
        t.start();
        // The 300 ms delay gives the call time to reach the agent and start waiting before the
        // test sends traffic.
        Thread.sleep(300);
        return t;
    }

    @Test
    public void flowsThreadGivesTopNFlowsByRate() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.newObject("com.sun.ba.stats.internal.QFlowsThread", "QFlowsThreadMO");
            // Before a class list is set and polling starts, the call returns an empty array at
            // once.
            assertEquals(0, ((QFlow[]) a.invoke("QFlowsThreadMO", "performGetTopNFlows", 2)).length); // not polling yet
            a.invoke("QFlowsThreadMO", "setClassList", new Vector<>(Arrays.asList(WEB)));
            a.invoke("QFlowsThreadMO", "performStart");
            sample(a, "QFlowsThreadMO");
            // Round 0 gives ports 1, 2 and 3 1000, 5000 and 3000 bytes, so the top two are port 2
            // then port 3. In round 1 only port 1 sends, so only one flow comes back. That shows
            // the ranking uses bytes since the previous sample and leaves out flows with none.
            String[] rounds = {pkt(1, 80, 1000) + "\n" + pkt(2, 80, 5000) + "\n" + pkt(3, 80, 3000), pkt(1, 80, 900)};
            for (int r = 0; r < 2; r++) {
                Object[] top = new Object[1];
                Thread t = askTopFlows(a, top);
                a.device(rounds[r]);
                counted(a, 3 + r);
                sample(a, "QFlowsThreadMO");
                t.join(10000);
                QFlow[] f = (QFlow[]) top[0];
                assertEquals(2 - r, f.length);
                assertEquals(r == 0 ? 2 : 1, f[0].getSrcPort());
                if (r == 0)
                    assertEquals(3, f[1].getSrcPort());
            }
            // a caller waiting for the next sample is answered when polling stops, and so is a later one
            Object[] top = new Object[1];
            Thread t = askTopFlows(a, top);
            a.invoke("QFlowsThreadMO", "performStop");
            t.join(10000);
            assertEquals(0, ((QFlow[]) top[0]).length);
            assertEquals(0, ((QFlow[]) a.invoke("QFlowsThreadMO", "performGetTopNFlows", 2)).length);
        }
    }

    /** Records the events that listener stubs forward to it; the test registers it through the adaptor. */
    public static class Recorder {
        /**
         * A Vector is synchronized, so events added on agent threads and reads through getEvents
         * don't corrupt it.
         */
        public final Vector<String> events = new Vector<>();

        public void handleQFlowAddedEvent(QFlowAddedEventMO m) {
            QFlow f = m.getEvent().getTarget();
            events.add("added " + f.getClassName() + " " + f.getNumBytes());
        }

        public void handleQFlowAccountingEvent(QFlowAccountingEventMO m) {
            QFlow f = m.getEvent().getTarget();
            events.add("accounting " + f.getClassName() + " " + f.getNumBytes());
        }

        public void handleQStatsResetEvent(QStatsResetEventMO m) {
            QClassStats s = m.getEvent().getTarget();
            events.add("reset " + s.getClassName() + " " + s.getNumBytes() + " " + s.getNumPackets());
        }

        public Vector<String> getEvents() {
            return events;
        }
    }

    @Test
    public void flowAndResetEventsWhileAListenerIsRegistered() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            // The agent creates the recorder by class name, so it must stay a public static class
            // with a public no-argument constructor.
            a.newObject(Recorder.class.getName(), "Recorder");
            ObjectName rec = (ObjectName) AgentProcess.name("Recorder");
            // This Framework serves only to build the listener stubs that forward to the recorder.
            Framework cmf = new Framework(null, null);
            Object[] l = {new QFlowAddedListenerStub(cmf, rec), new QFlowAccountingListenerStub(cmf, rec),
                    new QStatsResetListenerStub(cmf, rec)};
            String[] kinds = {"QFlowAddedListener", "QFlowAccountingListener", "QStatsResetListener"};
            String traffic = pkt(1, 80, 100) + "\naccount\nreset lo_out/web\n" + pkt(2, 53, 10);
            // This traffic is sent before any listener is registered, so it must record no event.
            a.device(traffic);
            counted(a, 2);
            for (int i = 0; i < 6; i++) // a listener sent twice is registered once
                a.invoke("QStatsInterfaceMO", "add" + kinds[i % 3], l[i % 3]);
            // The expected list implies that account reports each flow and then drops it. It also
            // implies that a reset reports the class totals. Trace: the web 200 and web 100 flows
            // are added, and account reports them together with the default 10 flow left from the
            // first traffic. reset then reports web at 300 bytes in 2 packets, and the last
            // default packet adds a new default 10 flow, 7 events in all.
            a.device(pkt(3, 80, 200) + "\n" + traffic);
            counted(a, 5);
            Vector<String> ev = events(a, 7);
            Collections.sort(ev);
            assertEquals(Arrays.asList("accounting lo_out/default 10", "accounting lo_out/web 100",
                    "accounting lo_out/web 200", "added lo_out/default 10", "added lo_out/web 100",
                    "added lo_out/web 200", "reset lo_out/web 300 2"), ev);
            for (int i = 0; i < 3; i++)
                a.invoke("QStatsInterfaceMO", "remove" + kinds[i], l[i]);
            a.device(traffic);
            counted(a, 7);
            // After removal the second traffic must add nothing, so the count stays 7.
            assertEquals(7, events(a, 7).size());
        }
    }

    /** The recorded events, once there are n of them (or after 5 seconds). */
    @SuppressWarnings("unchecked")
    static Vector<String> events(AgentProcess a, int n) throws Exception {
        Vector<String> v = null;
        for (int i = 0; i < 100 && (v = (Vector<String>) a.invoke("Recorder", "getEvents")).size() < n; i++)
            Thread.sleep(50);
        return new Vector<>(v);
    }

    @Test
    public void netFlowRecordsGoToTheHostOfAgentPropertiesAndOfSetupNetFlow() throws Exception {
        try (AgentProcess a = new AgentProcess();
                DatagramSocket u1 = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                DatagramSocket u2 = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The properties are set before launch, so the agent starts with u1 as its NetFlow
            // target.
            a.setProperty("netFlowHost", "127.0.0.1");
            a.setProperty("netFlowPort", "" + u1.getLocalPort());
            a.launch().awaitPort(a.port);
            // Port 1 makes one web flow of 2 packets and 1500 bytes, port 2 a default flow of 20
            // bytes, and account sends both as records.
            a.device(pkt(1, 80, 1000) + "\n" + pkt(1, 80, 500) + "\n" + pkt(2, 53, 20) + "\naccount");
            ByteBuffer d = receive(u1, 2);
            // Offset 16 of a NetFlow v5 header is the flow sequence, the count of records sent
            // before, which is 0 for the first datagram.
            assertEquals(0, d.getInt(16));
            Map<Integer, ByteBuffer> rec = new HashMap<>();
            // The header is 24 bytes, each record 48. Records are keyed by source port at record
            // offset 32.
            for (int i = 24; i < d.limit(); i += 48)
                rec.put((int) d.getShort(i + 32), ByteBuffer.wrap(d.array(), i, 48).slice());
            ByteBuffer r = rec.get(1);
            assertEquals(0x7f000001, r.getInt(0));
            assertEquals(0x7f000002, r.getInt(4));
            // In a v5 record, offset 16 is the packet count, 20 the byte count, 34 the destination
            // port and 38 the protocol.
            assertEquals(2, r.getInt(16));
            assertEquals(1500, r.getInt(20));
            assertEquals(80, r.getShort(34));
            assertEquals(6, r.get(38));
            assertEquals(20, rec.get(2).getInt(20));
            // The call must also rewrite the agent's stored properties, as the next two assertions
            // check.
            a.invoke("QDynamicConfMO", "performSetupNetFlow", new QHost("127.0.0.1"), u2.getLocalPort());
            assertEquals("127.0.0.1", a.property("netFlowHost"));
            assertEquals("" + u2.getLocalPort(), a.property("netFlowPort"));
            a.device(pkt(3, 80, 1) + "\naccount");
            // The sequence is 2 because the first datagram carried two records.
            assertEquals(2, receive(u2, 1).getInt(16));
        }
    }

    /** One NetFlow v5 datagram holding n records. */
    static ByteBuffer receive(DatagramSocket s, int n) throws Exception {
        byte[] b = new byte[1500];
        DatagramPacket p = new DatagramPacket(b, b.length);
        // A missing datagram fails with a SocketTimeoutException after 10 seconds instead of
        // blocking the test.
        s.setSoTimeout(10000);
        s.receive(p);
        // The length check rejects a datagram with more or fewer than n records.
        assertEquals(24 + 48 * n, p.getLength());
        ByteBuffer d = ByteBuffer.wrap(b, 0, p.getLength());
        assertEquals(5, d.getShort(0));
        assertEquals(n, d.getShort(2));
        return d;
    }
}
