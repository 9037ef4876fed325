package com.sun.ba;

import static org.junit.Assert.*;

import com.sun.ba.common.*;
import com.sun.ba.security.*;
import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;

/** Messages through the catalog, with their arguments; and Crypt. */
public class MessagesTest {

    static final String BUNDLE = "com.sun.ba.catalog.QAgentResourceBundle";

    static Object[][] rows(String variant) throws Exception {
        Field f = Class.forName(BUNDLE + variant).getDeclaredField("contents");
        f.setAccessible(true);
        return (Object[][]) f.get(null);
    }

    @Test
    public void messagesGoThroughTheCatalogWithTheirArguments() throws Exception {
        Locale.setDefault(Locale.US);
        QExceptionList e = new QExceptionList(), all = new QExceptionList();
        e.printf("Invalid number of repetitions for schedule item: {0,number,integer}\n", 1500);
        e.printf("Predecessor {0} of class {1} doesn''t exist in the running configuration.\n", "a", "lo_out/b");
        e.printf("Not in the catalog: {0}\n", "x");
        all.printf("First.\n");
        all.addList(e);
        assertEquals("First.\nInvalid number of repetitions for schedule item: 1,500\n"
                + "Predecessor a of class lo_out/b doesn't exist in the running configuration.\n"
                + "Not in the catalog: x\n", all.getMessage());
        // a translated row is what every message path prints
        String key = "Interface_does_not_exist___0__";
        Object[] row = null;
        for (Object[] r : rows("_en"))
            if (r[0].equals(key))
                row = r;
        Object english = row[1];
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            row[1] = "Interfaz inexistente: {0}\n";
            ResourceBundle.clearCache();
            e = new QExceptionList();
            e.printf("Interface does not exist: {0}\n", "lo_in");
            assertEquals("Interfaz inexistente: lo_in\n", e.getMessage());
            System.setOut(new PrintStream(b, true));
            QDebug.printf("Interface does not exist: {0}\n", "lo_out");
        } finally {
            System.setOut(out);
            row[1] = english;
            ResourceBundle.clearCache();
        }
        assertEquals("Interfaz inexistente: lo_out\n", b.toString());
    }

    @Test
    public void catalogKeysFollowTheRuleOfItsComment() throws Exception {
        Object[][] base = rows(""), en = rows("_en");
        assertEquals(base.length, en.length);
        for (int i = 0; i < base.length; i++) {
            String text = (String) base[i][1], key = text.replace("''", "'").replaceAll("[^A-Za-z0-9]", "_");
            assertTrue(text, key.equals(base[i][0]) || text.replaceAll("[^A-Za-z0-9]", "_").equals(base[i][0]));
            assertEquals(base[i][0], en[i][0]);
            for (Object v : new Object[] {text, en[i][1]}) // a lone apostrophe would open quoted text
                assertEquals(v.toString(), -1, v.toString().replace("''", "").indexOf('\''));
            assertEquals(text, QConstants.cat.gets(text));
        }
    }

    @Test
    public void cryptDecryptsWithItsKeyOnly() throws Exception {
        String enc = Crypt.encrypt("secret", "new pass");
        assertEquals("new pass", Crypt.decrypt("secret", enc));
        for (String[] bad : new String[][] {{"wrong", enc}, {"secret", "not base64!"}, {"secret", null}})
            try {
                Crypt.decrypt(bad[0], bad[1]);
                fail(bad[0]);
            } catch (InvalidKeyException x) {
                assertEquals("Invalid key.\n", x.getMessage());
            }
    }
}
