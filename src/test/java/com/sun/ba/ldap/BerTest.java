package com.sun.ba.ldap;

import static org.junit.Assert.*;

import org.junit.Test;

/** Ber is package-private and no LDAP request carries these values, so it is checked here. */
public class BerTest {

    @Test
    public void negativeIntegersAndLargeSubidsRoundTrip() throws Exception {
        Ber b = new Ber();
        b.encodeInt(-1);
        b.encodeInt(-200);
        b.encodeOID(new OID(".1.3.6.1.4.1.42.2.128.16384"));
        Ber r = new Ber(b.getBuf(), b.getDataLen(), 0);
        assertEquals(-1, r.parseInt());
        assertEquals(-200, r.parseInt());
        assertTrue(r.parseOID().equals(".1.3.6.1.4.1.42.2.128.16384"));
        assertEquals(0, r.bytesLeft());
    }
}
