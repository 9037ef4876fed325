package com.sun.ba.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Maps an English message text to its pattern in the catalog
 * com.sun.ba.catalog.QAgentResourceBundle for the default locale.
 */
public class QCatalog {

    private static final String bundleName = "com.sun.ba.catalog.QAgentResourceBundle";

    /**
     * Returns the catalog's MessageFormat pattern for text, or text itself
     * when the catalog holds no entry for it.
     */
    public String gets(String text) {
	try {
	    return ResourceBundle.getBundle(bundleName).getString(key(text));
	}
	catch (MissingResourceException x) {
	    return text;
	}
    }

    // The key is the text with every character other than a letter or digit turned into '_'.
    static String key(String text) {
	StringBuffer key = new StringBuffer(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    key.append(Character.isLetterOrDigit(c) ? c : '_');
	}
	return key.toString();
    }
}
