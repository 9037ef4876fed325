package com.sun.ba.common;

import com.sun.ba.agent.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Debug output, user messages and the named pipe through which the agent
 * reports its messages and exit status to whoever started it.
 * The pipes live in the settings folder: ba.pipe, and ba.pipe.n for a
 * restart requested with flag n. They are opened only if they exist.
 */
public class QDebug {

    private static int level = 0;
    private static PrintStream pipe = null;
    private static final PrintStream nowhere = new PrintStream(OutputStream.nullOutputStream());

    /** Reads the debug mask from the BADEBUG system property (default 0). */
    public static void parseDebugProperties() {
	try {
	    level = Integer.decode(System.getProperty("BADEBUG", "0")).intValue();
	}
	catch (NumberFormatException x) {
	    level = 0;
	}
    }

    /** Prints text when any bit of lvl is set in the debug mask. */
    public static void println(int lvl, String text) {
	if ((level & lvl) != 0)
	    System.out.println(text);
    }

    /**
     * Prints a message, localized through the catalog and formatted with
     * MessageFormat, to standard output and to the named pipe.
     */
    public static void printf(String pattern, Object... args) {
	output(QExceptionList.format(pattern, args));
    }

    /** Prints an exception: the messages of a QExceptionList, else its stack trace. */
    public static void printException(Throwable t) {
	if (t instanceof QExceptionList)
	    ((QExceptionList) t).print();
	else
	    t.printStackTrace();
    }

    public static void printThrowable(Throwable t) {
	printException(t);
    }

    /** Opens the named pipe ba.pipe of the settings folder, if it exists. */
    public static void openNamedPipe() {
	open(new File(Main.configDir, "ba.pipe"));
    }

    /** Opens the named pipe ba.pipe.n of the settings folder, if it exists. */
    public static void openNamedPipe(Integer n) {
	open(new File(Main.configDir, "ba.pipe." + n));
    }

    /** The open named pipe, or a stream that discards everything when none is open. */
    public static synchronized PrintStream getNamedPipe() {
	return pipe != null ? pipe : nowhere;
    }

    /** Writes "exit n" to the named pipe and closes it. */
    public static synchronized void exitStatus(int n) {
	if (pipe == null)
	    return;
	pipe.println("exit " + n);
	pipe.close();
	pipe = null;
    }

    static synchronized void output(String text) {
	System.out.print(text);
	System.out.flush();
	if (pipe != null) {
	    pipe.print(text);
	    pipe.flush();
	}
    }

    // Opening a FIFO waits for its reader, so it is done outside the lock.
    private static void open(File f) {
	if (!f.exists())
	    return;
	PrintStream p;
	try {
	    p = new PrintStream(new FileOutputStream(f), true);
	}
	catch (IOException x) {
	    printException(x);
	    return;
	}
	synchronized (QDebug.class) {
	    if (pipe != null)
		pipe.close();
	    pipe = p;
	}
    }
}
