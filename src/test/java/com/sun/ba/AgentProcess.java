/*
 * Runs the agent as a separate JVM for tests, over a temporary folder holding a copy of etc/ and a
 * FIFO used as the device, and talks to its HTTP adaptor. The constructor prepares the folder and
 * writes the ports into agent.properties. launch starts the process and collects its merged output
 * on a thread, and awaitPort or await wait on it. request, call and invoke then post serialized
 * Object[] requests, answering a 401 challenge with an HMAC of the challenge keyed by the
 * password. close kills the process.
 */
package com.sun.ba;

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.List;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: the agent started as the README starts it, from a copy of etc/ with a device FIFO,
 * and a small client of the HTTP adaptor (serialized Object[] requests, challenge-response login).
 */
public class AgentProcess implements Closeable {

    public final File dir;
    public final File device;
    /**
     * Set only through setProperty("agentPort"), and used as the adaptor port by started and
     * request; a null login turns off the answer to a challenge.
     */
    public int port;
    public String login = "admin", password = "secret";
    private Process proc;
    /**
     * Filled by the reader thread of launch and read by the test thread, which a StringBuffer
     * allows.
     */
    private final StringBuffer out = new StringBuffer();

    /** A work folder holding a copy of etc/ and a device FIFO. */
    public AgentProcess() throws IOException, InterruptedException {
        // The test must run with etc/ in its working folder; only its top-level entries are
        // copied.
        dir = Files.createTempDirectory("ba").toFile();
        for (File f : new File("etc").listFiles())
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        // launch passes this FIFO to the agent as BADEVICE.
        device = file("ipqos");
        mkfifo(device);
        // The sockets close when the block ends, so the ports are free again when the agent later
        // binds them.
        try (ServerSocket s = new ServerSocket(0); ServerSocket d = new ServerSocket(0)) {
            setProperty("agentPort", "" + s.getLocalPort()); // both held at once: two different ports
            setProperty("dirPort", "" + d.getLocalPort());
        }
    }

    /**
     * Returns a port that is free at the moment of the call; the socket is released before
     * returning.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public File file(String name) {
        return new File(dir, name);
    }

    public static void mkfifo(File f) throws IOException, InterruptedException {
        // Waiting makes sure the FIFO exists before the caller opens it.
        new ProcessBuilder("mkfifo", f.getPath()).inheritIO().start().waitFor();
    }

    /** Makes the named pipe in the work folder; what the agent writes into it is collected. */
    public StringBuffer pipe(String name) throws IOException, InterruptedException {
        File f = file(name);
        mkfifo(f);
        StringBuffer b = new StringBuffer();
        // Opening a FIFO for reading blocks until a writer opens it, so the read runs on a daemon
        // thread; it stops at end of file or on any IOException.
        Thread t = new Thread(() -> {
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                for (int c; (c = r.read()) >= 0; )
                    b.append((char) c);
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return b;
    }

    /** Waits until b holds the text, at most 20 seconds. */
    public static String await(StringBuffer b, String text) throws InterruptedException {
        // The check after the loop lets text that arrived during the last sleep still pass.
        for (int i = 0; i < 200 && b.indexOf(text) < 0; i++)
            Thread.sleep(100);
        if (b.indexOf(text) < 0)
            throw new AssertionError("no \"" + text + "\" in:\n" + b);
        return b.toString();
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String name, String text) throws IOException {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sets a key of agent.properties (a null value removes it); ports follow agentPort. */
    public void setProperty(String key, String value) throws IOException {
        StringBuilder b = new StringBuilder();
        // Every line starting with key= is dropped and the new pair is appended last, so
        // "a=1\nagentPort=8081\n" with agentPort set to 4000 becomes "a=1\nagentPort=4000\n".
        for (String l : read("agent.properties").split("\n"))
            if (!l.startsWith(key + "="))
                b.append(l).append('\n');
        if (value != null)
            b.append(key).append('=').append(value).append('\n');
        write("agent.properties", b.toString());
        // Keeps port in step with the file, so started and request use the agent's port.
        if (key.equals("agentPort"))
            port = Integer.parseInt(value);
    }

    public String property(String key) throws IOException {
        // Returns the trimmed value of the first matching line, or null when the key is absent.
        for (String l : read("agent.properties").split("\n"))
            if (l.startsWith(key + "="))
                return l.substring(key.length() + 1).trim();
        return null;
    }

    /** Starts the agent with extra JVM options (-Dinitial, -Dforce, ...). */
    public AgentProcess launch(String... options) throws IOException {
        List<String> cmd = new ArrayList<>();
        // Runs the same java, class path and library path as the test JVM.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Djava.security.manager=allow");
        cmd.add("--add-exports");
        cmd.add("java.base/sun.security.util=ALL-UNNAMED");
        cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        cmd.add("-DBADEVICE=" + device);
        cmd.add("-DBACONFIGFILES=" + dir);
        cmd.add("-DBAHOMEDIR=" + dir);
        // Options go before -cp, so they reach the JVM and not the main class.
        for (String o : options)
            cmd.add(o);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.sun.ba.agent.Main");
        // Error output is merged into standard output, so one thread both collects and echoes it.
        proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread t = new Thread(() -> {
            try (Reader r = new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buf = new char[4096];
                for (int n; (n = r.read(buf)) > 0; ) {
                    out.append(buf, 0, n);
                    System.out.print(new String(buf, 0, n));
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Starts the agent and waits until it serves the adaptor. */
    public static AgentProcess started(String... options) throws Exception {
        // The constructor has already chosen port, so awaitPort can poll it.
        AgentProcess a = new AgentProcess().launch(options);
        a.awaitPort(a.port);
        return a;
    }

    public String output() {
        return out.toString();
    }

    /** Waits until the output holds the text, at most 20 seconds. */
    public String await(String text) throws InterruptedException {
        for (int i = 0; i < 200 && out.indexOf(text) < 0; i++)
            Thread.sleep(100);
        if (out.indexOf(text) < 0)
            throw new AssertionError("no \"" + text + "\" in:\n" + out);
        return out.toString();
    }

    public void awaitPort(int p) throws Exception {
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", p)) {
                return;
            } catch (IOException e) {
                // If the process has ended, waiting is pointless, so the test fails at once with
                // the agent's output.
                if (proc != null && !proc.isAlive())
                    throw new AssertionError("agent ended:\n" + out);
                Thread.sleep(100);
            }
        }
        throw new AssertionError("port " + p + " not served:\n" + out);
    }

    public int exitCode() throws InterruptedException {
        // Waits up to 30 seconds for the agent to exit by itself; it needs launch to have run.
        if (!proc.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("agent still running:\n" + out);
        return proc.exitValue();
    }

    /** Writes one line into the device FIFO. */
    public void device(String line) throws IOException {
        // Opening the FIFO for writing blocks until the agent has it open for reading, and each
        // call opens and closes it again.
        try (Writer w = new FileWriter(device)) {
            w.write(line + "\n");
        }
    }

    public void close() {
        if (proc != null)
            try {
                // Waiting after the kill makes sure the process is gone before close returns.
                proc.destroyForcibly().waitFor();
            } catch (InterruptedException e) {
            }
    }

    public static final String DOMAIN = "defaultDomain";

    public static Object name(String mo) throws Exception {
        // The name is built by reflection from DOMAIN and com.sun.ba.mo. followed by mo.
        return Class.forName("com.sun.jaw.reference.common.ObjectName")
                .getConstructor(String.class, String.class).newInstance(DOMAIN, "com.sun.ba.mo." + mo);
    }

    /** Calls a method of a managed object through the adaptor; a thrown exception is thrown again. */
    public Object invoke(String mo, String method, Object... args) throws Exception {
        // The request layout is the operation name, the object name, the method name and its
        // argument array.
        return call(new Object[] {"invoke", name(mo), method, args});
    }

    public Object newObject(String className, String mo) throws Exception {
        return call(new Object[] {"newObject", className, name(mo)});
    }

    public Object call(Object[] request) throws Exception {
        Object[] answer = request(request);
        // answer[0] is the success flag, and answer[1] is either the result or the exception to
        // throw again.
        if (!(Boolean) answer[0])
            throw (Exception) answer[1];
        return answer[1];
    }

    /** One connection: the request, and again with the digest when the adaptor asks for one. */
    public Object[] request(Object[] request) throws Exception {
        // The body is serialized once and sent again unchanged on the retry.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(body)) {
            o.writeObject(request);
        }
        // Both tries use the same connection, and the 30-second timeout turns a silent agent into
        // a failure.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String[] reply = send(s, in, body.toByteArray(), null);
            // The Authorization value is the login, a space and the hex HMAC of the challenge;
            // with a null login a 401 ends in an IOException carrying the status line.
            if (reply[0].contains(" 401") && login != null)
                reply = send(s, in, body.toByteArray(), login + " " + hmac(password, reply[1]));
            if (!reply[0].contains(" 200"))
                throw new IOException(reply[0]);
            // ISO-8859-1 maps each byte 0 to 255 to one char and back, so the serialized reply
            // bytes come through unchanged.
            try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(
                    reply[2].getBytes(StandardCharsets.ISO_8859_1)))) {
                return (Object[]) oi.readObject();
            }
        }
    }

    private static String[] send(Socket s, DataInputStream in, byte[] body, String auth) throws IOException {
        OutputStream os = s.getOutputStream();
        // Content-Length counts the serialized bytes, and the empty line ends the header.
        String head = "POST / HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length + "\r\n"
                + (auth != null ? "Authorization: " + auth + "\r\n" : "") + "\r\n";
        os.write(head.getBytes(StandardCharsets.ISO_8859_1));
        os.write(body);
        os.flush();
        String status = line(in), challenge = null;
        int length = 0;
        // Headers are read up to the empty line; without Content-Length the body is taken as
        // empty.
        for (String h; !(h = line(in)).isEmpty(); ) {
            String k = h.substring(0, h.indexOf(':')).trim(), v = h.substring(h.indexOf(':') + 1).trim();
            if (k.equalsIgnoreCase("Content-Length"))
                length = Integer.parseInt(v);
            if (k.equalsIgnoreCase("WWW-Authenticate"))
                challenge = v;
        }
        byte[] b = new byte[length];
        // Blocks until the whole body has arrived, or throws EOFException if the connection closes
        // first.
        in.readFully(b);
        return new String[] {status, challenge, new String(b, StandardCharsets.ISO_8859_1)};
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reads bytes up to LF and drops CR, so "HTTP/1.1 200 OK\r\n" gives "HTTP/1.1 200 OK"; end
        // of stream before LF throws with the partial line.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new EOFException(b.toString());
            if (c != '\r')
                b.append((char) c);
        }
        return b.toString();
    }

    public static String hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        // The key and text use the platform charset, and the 16-byte MAC becomes 32 lowercase hex
        // digits.
        mac.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
        StringBuilder b = new StringBuilder();
        for (byte x : mac.doFinal(text.getBytes()))
            b.append(String.format("%02x", x));
        return b.toString();
    }
}
