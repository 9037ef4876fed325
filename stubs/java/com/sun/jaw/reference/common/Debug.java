// Stand-in for the agent framework's Debug (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** Framework trace, on when the BADEBUG system property holds a non-zero mask. */
public class Debug {

    /** The mask of the BADEBUG system property (Integer.decode), 0 when unset or bad. */
    public static int getLevel() {
	try {
	    return Integer.decode(System.getProperty("BADEBUG", "0")).intValue();
	}
	catch (NumberFormatException x) {
	    return 0;
	}
    }

    public static void println(String text) {
	if (getLevel() != 0)
	    System.err.println(text);
    }

    public static void printException(Throwable t) {
	t.printStackTrace();
    }
}
