/*
 * Tests the agent's LDAP replication port with JNDI contexts made by bind. Binding as admin with
 * simple or CRAM-MD5 authentication, the first test adds, modifies, renames and deletes entries
 * and awaits each as a line printed by a QDirListener registered in the agent. The second test
 * checks refusals of an oversized message, a wrong password and an anonymous write. It also checks
 * that setDirPort moves the port, reports a port already in use, and serves again on the next free
 * port.
 */
package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.events.QDirEvent;
import com.sun.ba.events.QDirListener;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.*;
import org.junit.Test;

/** The LDAP replication port, spoken to with JNDI as ldap-utils would. */
public class DirectoryTest {

    /** Registered through the adaptor, it runs in the agent and prints each QDirRep it gets. */
    public static class Printer implements QDirListener, Serializable {
        /**
         * The target's text is printed in brackets so a test can await the whole event, including
         * its closing bracket.
         */
        public void handleQDirEvent(QDirEvent ev) {
            System.out.println("QDirEvent[" + ev.getTarget() + "]");
        }
    }

    /**
     * A null principal sends no credentials, which the tests pair with the "none" mechanism for an
     * anonymous context.
     */
    static DirContext bind(int port, String auth, String principal, String password) throws Exception {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
        // The 10-second read timeout makes a call fail instead of hanging if the agent never
        // answers.
        env.put("com.sun.jndi.ldap.read.timeout", "10000");
        // as ldap-utils: LDAPv3 (no bind when anonymous), no ManageDsaIT control
        env.put("java.naming.ldap.version", "3");
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_AUTHENTICATION, auth);
        if (principal != null) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return new InitialDirContext(env);
    }

    @Test
    public void writesWithThePasswordReachDirListeners() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.await("successfully started.");
            a.invoke("QDirMO", "addQDirListener", new Printer());
            int port = Integer.parseInt(a.property("dirPort"));
            DirContext c = bind(port, "simple", "cn=admin", "secret");
            // The attributes are case-insensitive, and sn gets two values; the event prints them
            // joined by a comma, which the awaited "sn: Smith, Smyth" line relies on.
            BasicAttributes at = new BasicAttributes(true);
            at.put("objectClass", "person");
            BasicAttribute sn = new BasicAttribute("sn", "Smith");
            sn.add("Smyth");
            at.put(sn);
            c.createSubcontext("cn=alice,dc=example,dc=com", at).close();
            a.await("QDirEvent[add cn=alice,dc=example,dc=com");
            assertTrue(a.await("sn: Smith, Smyth").contains("objectClass: person"));
            c.modifyAttributes("cn=alice,dc=example,dc=com", new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Jones")),
                new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("mail", "a@x")),
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("description"))});
            // A modify event lists each change on its own line, and a removal given no values is
            // printed as "No values".
            a.await("QDirEvent[modify cn=alice,dc=example,dc=com\nreplace sn: Jones\nadd mail: a@x\n"
                    + "delete description: No values]");
            c.rename("cn=alice,dc=example,dc=com", "cn=bob,dc=example,dc=com");
            // A rename event shows the old DN and only the new RDN. A move to a new superior
            // prints the same form, so the awaited line does not show ou=people.
            a.await("QDirEvent[rename cn=alice,dc=example,dc=com to cn=bob]");
            c.rename("cn=bob,dc=example,dc=com", "cn=bob,ou=people,dc=example,dc=com"); // a new superior
            a.await("QDirEvent[rename cn=bob,dc=example,dc=com to cn=bob]");
            c.destroySubcontext("cn=bob,dc=example,dc=com");
            a.await("QDirEvent[delete cn=bob,dc=example,dc=com]");
            // The search returns no entries under dc=example,dc=com after these writes.
            assertFalse(c.search("dc=example,dc=com", "(cn=*)", new SearchControls()).hasMore());
            try { // JNDI sends this as a compare, which the agent does not take: it says so
                c.search("cn=x,dc=example,dc=com", "(cn=x)",
                         new SearchControls(SearchControls.OBJECT_SCOPE, 0, 0, new String[0], false, false));
                fail("compare");
            } catch (NamingException e) {
                // Code 2 is the LDAP protocolError result.
                assertTrue(e.getMessage(), e.getMessage().contains("error code 2"));
            }
            c.close();
            // a SASL CRAM-MD5 bind: challenge, then the digest keyed with the agent's password
            c = bind(port, "CRAM-MD5", "admin", "secret");
            // carol was never added here, yet the delete is still accepted and forwarded as an
            // event.
            c.destroySubcontext("cn=carol,dc=example,dc=com");
            a.await("QDirEvent[delete cn=carol,dc=example,dc=com]");
            c.close();
        }
    }

    @Test
    public void wrongPasswordOrNoBindIsRefusedAndSetDirPortMovesThePort() throws Exception {
        try (AgentProcess a = AgentProcess.started()) {
            a.await("successfully started.");
            int port = Integer.parseInt(a.property("dirPort"));
            try (Socket s = new Socket("127.0.0.1", port)) { // a message declared 8 MB long: closed
                s.setSoTimeout(10000);
                s.getOutputStream().write(new byte[] {0x30, (byte) 0x83, (byte) 0x80, 0, 0});
                // The agent closes the connection without answering, so the first read reaches end
                // of stream and gives -1.
                assertEquals(-1, s.getInputStream().read());
            }
            for (String auth : new String[] {"simple", "CRAM-MD5"})
                try {
                    bind(port, auth, "cn=admin", "wrong");
                    fail(auth + " bind with a wrong password");
                } catch (AuthenticationException e) {
                    // 49 is the LDAP invalidCredentials result, expected for both mechanisms.
                    assertTrue(e.getMessage(), e.getMessage().contains("49"));
                }
            // The agent logs each refused bind with the client's address.
            assertTrue(a.await("refused, invalid credentials").contains("LDAP Bind from /127.0.0.1"));
            // The anonymous context is created without error, but its write is refused with 50,
            // the LDAP insufficientAccessRights result.
            DirContext c = bind(port, "none", null, null);
            try {
                c.destroySubcontext("cn=alice,dc=example,dc=com");
                fail("write before bind");
            } catch (NoPermissionException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("50"));
            }
            c.close();

            int moved = AgentProcess.freePort();
            // setDirPort opens the new port, updates the dirPort property and stops serving the
            // old port, where a plain connect is then refused.
            a.invoke("QDynamicConfMO", "setDirPort", moved);
            a.awaitPort(moved);
            assertEquals("" + moved, a.property("dirPort"));
            bind(moved, "simple", "cn=admin", "secret").close();
            try {
                new Socket("127.0.0.1", port).close();
                fail("old port still served");
            } catch (ConnectException e) {
            }
            // Holding the port open makes the agent's start on it fail and log a message. A later
            // move to a free port still works, so that failure does not stop further moves.
            try (ServerSocket taken = new ServerSocket(0)) {
                a.invoke("QDynamicConfMO", "setDirPort", taken.getLocalPort());
                a.await("Unable to start LDAP replication slave on port " + taken.getLocalPort() + "\n");
            }
            a.invoke("QDynamicConfMO", "setDirPort", moved = AgentProcess.freePort()); // serves again
            a.awaitPort(moved);
        }
    }
}
