package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import java.io.*;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;

/** Names resolved by the driver, and the rules of the configuration model. */
public class ModelTest {

    static final String NAMES = "service web {\n protocol tcp\n ports http 8000-8080\n}\n"
        + "group lan {\n hosts localhost 10.0.0.0/8\n}\n"
        + "filter f {\n local lan\n remote loopback\n services web ssh\n}\n";
    static final String CONF = "timeout 30\ncontext lab one\n" + NAMES
        + "filter g {\n remote 192.168.1.7\n services udp\n}\n"
        + "interface lo_out {\n rate 10000000\n activate no\n default_class yes\n transparent eth0\n}\n"
        + "class lo_out/b {\n parent a\n bandwidth 20\n priority 3\n filters g\n}\n"
        + "class lo_out/a {\n bandwidth 50\n max_bandwidth 80\n priority 2\n filters f\n}\n"
        + "class lo_out/c {\n parent a\n previous b\n bandwidth 30\n}\n"
        + "class lo_out/default {\n previous a\n bandwidth 10\n}\n";
    static final String BAD = "service s {\n protocol nosuchproto\n ports nosuchport\n}\n"
        + "filter f {\n local nosuchhost\n services s nosuchservice\n}\n"
        + "interface lo_out {\n rate 1000\n default_class yes\n}\n"
        + "class lo_out/a {\n bandwidth 70\n filters f nofilter\n}\n"
        + "class lo_out/b {\n bandwidth 40\n max_bandwidth 30\n}\n";

    /** The driver's resolvers for the few names used here. */
    static class Resolver implements QResolver {
        public byte[] performResolveAddress(String n) { return null; }
        public byte[] performResolveHost(String n) { return n.equals("localhost") ? new byte[] {127, 0, 0, 1} : null; }
        public byte[] performResolveNetwork(String n) { return n.equals("loopback") ? new byte[] {127, 0, 0, 0} : null; }
        public int performResolveService(String n) { return n.equals("http") ? 80 : -1; }
        public byte performResolveProtocol(String n) {
            if (n.equals("tcp") || n.equals("udp"))
                return (byte) (n.equals("tcp") ? 6 : 17);
            throw new IllegalArgumentException(n);
        }
    }

    static QConfiguration parse(String text) throws Exception {
        File f = File.createTempFile("bat", ".conf");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes());
        return QConfiguration.doParse(f.toURI().toURL(), new Resolver());
    }

    static String print(QConfiguration c) {
        StringWriter w = new StringWriter();
        c.print(new PrintWriter(w));
        return w.toString();
    }

    @Test
    public void namesInTheConfigurationResolveThroughTheDriver() throws Exception {
        AgentProcess a = new AgentProcess();
        AgentProcess b = new AgentProcess();
        try {
            a.write("ba.conf", NAMES + "interface lo_out {\n rate 1000000\n}\n"
                    + "class lo_out/web {\n bandwidth 50\n filters f\n}\n");
            a.launch().awaitPort(a.port);
            QFilter f = (QFilter) a.invoke("QDynamicConfMO", "getFilter", "f");
            assertArrayEquals(new byte[] {127, 0, 0, 1}, f.getLocal().getAddress(0));
            assertArrayEquals(new byte[] {127, 0, 0, 0}, f.getRemote().getAddress(0));
            assertArrayEquals(new byte[] {-1, 0, 0, 0}, f.getRemote().getMask(0));
            assertEquals(6, f.getService(0).getProtocolNumber());
            assertEquals(80, f.getService(0).getPortLow(0));
            b.write("ba.conf", BAD);
            b.launch();
            assertEquals(1, b.exitCode());
            for (String s : new String[] {"nosuchproto", "nosuchport", "nosuchhost", "nosuchservice"})
                assertTrue(s, b.output().contains(s));
            assertFalse(b.output().contains("successfully started"));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void printWritesWhatDoParseReads() throws Exception {
        QConfiguration c1 = parse(CONF), c2 = parse(print(c1));
        assertEquals(print(c1), print(c2));
        assertEquals(30, c2.getTimeout());
        assertEquals("lab one", c2.getContext());
        QInterface i1 = c1.getInterface(0), i2 = c2.getInterface(0);
        assertEquals("eth0", i2.getNetwork());
        assertEquals(0, i2.getActivate());
        assertTrue(i2.isDefaultClass());
        assertEquals(Collections.list(i1.enumerate()), Collections.list(i2.enumerate()));
        String order = "";
        for (Object o : Collections.list(i2.enumerate()))
            order += ((QClass) o).getName() + " ";
        assertEquals("a b c default ", order);
        for (int i = 0; i < 2; i++)
            assertEquals(c1.getFilter(i), c2.getFilter(i));
        assertEquals(c1.getService(0), c2.getService(0));
        assertEquals(c1.getGroup(0), c2.getGroup(0));
    }

    @Test
    public void namesResolveAndBandwidthsFollowTheTree() throws Exception {
        QConfiguration c = parse(CONF);
        c.performCheck(c);
        QFilter f = c.getFilter("f");
        assertEquals(2, f.getLocal().getNbAddresses());
        assertArrayEquals(new byte[] {10, 0, 0, 0}, f.getLocal().getAddress(1));
        assertArrayEquals(new byte[] {-1, 0, 0, 0}, f.getRemote().getMask(0));
        QService web = f.getService(0), ssh = f.getService(1);
        assertEquals(8080, web.getPortHigh(1));
        assertEquals(6, ssh.getProtocolNumber());
        assertEquals(22, ssh.getPortLow(0));
        assertEquals(17, c.getFilter("g").getService(0).getProtocolNumber());
        QIfName lo = c.getInterface(0).getIfName();
        assertEquals(5000000, c.getClass(new QClassName(lo, "a")).getBandwidthBps());
        assertEquals(1500000, c.getClass(new QClassName(lo, "c")).getBandwidthBps());
    }

    @Test
    public void performCheckReportsEveryErrorAtOnce() throws Exception {
        QConfiguration c = parse(BAD);
        String e = null;
        try {
            c.performCheck(c);
        } catch (QExceptionList x) {
            e = x.getMessage();
        }
        for (String s : new String[] {"unknown protocol nosuchproto", "unknown port nosuchport",
                "unknown host nosuchhost", "unknown service nosuchservice", "unknown filter nofilter",
                "default class", "more than 100%", "maximum bandwidth 30"})
            assertTrue(s + " in " + e, e.contains(s));
        try {
            parse("interface lo_x {\n}\nfoo\nclass lo_out/a {\n rate 5\n}\nfilter f {\n");
            fail();
        } catch (QExceptionList x) {
            e = x.getMessage();
        }
        for (String s : new String[] {"Line 1: invalid interface name lo_x", "Line 3: unknown statement: foo",
                "Line 5: invalid statement: rate 5", "missing closing brace"})
            assertTrue(s + " in " + e, e.contains(s));
    }

    @Test
    public void qurlKeepsRelativeFilesAndPasswords() throws Exception {
        QURL rel = new QURL("file:ba.conf", false);
        assertEquals("ba.conf", rel.toURL().getFile());
        assertEquals("file:dir/ba.conf", new QURL("dir/ba.conf", true).toExternalForm());
        QURL l = new QURL("ldap://admin:a%2Bb%2Fc%3D%40@host:389/o=ba", false);
        assertEquals("a+b/c=@", l.getPassword());
        assertEquals("a+b/c=@", new QURL(l.toExternalForm(), false).getPassword());
        assertEquals("host", l.getHost());
        assertEquals("/o=ba", l.getFile());
        try {
            l.toURL();
            fail();
        } catch (MalformedURLException x) {
        }
    }
}
