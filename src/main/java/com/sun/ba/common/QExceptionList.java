package com.sun.ba.common;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * An exception that holds a list of messages, each localized through
 * the catalog when it is added.
 */
public class QExceptionList extends Exception implements QConstants {

    private Vector<String> messages = new Vector<String>();

    public QExceptionList() {
    }

    /**
     * Appends one message: pattern localized through the catalog and
     * formatted with args by MessageFormat.
     */
    public void printf(String pattern, Object... args) {
	messages.addElement(format(pattern, args));
    }

    /** Appends every message of list. */
    public void addList(QExceptionList list) {
	if (list != null && list != this)
	    messages.addAll(list.messages);
    }

    public boolean isEmpty() {
	return messages.isEmpty();
    }

    /** Prints every message to standard output and to the named pipe. */
    public void print() {
	for (int i = 0; i < messages.size(); i++)
	    QDebug.output(messages.elementAt(i));
    }

    public String getMessage() {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < messages.size(); i++)
	    buf.append(messages.elementAt(i));
	return buf.toString();
    }

    public String getLocalizedMessage() {
	return getMessage();
    }

    static String format(String pattern, Object[] args) {
	return new MessageFormat(cat.gets(pattern)).format(args == null ? new Object[0] : args);
    }
}
