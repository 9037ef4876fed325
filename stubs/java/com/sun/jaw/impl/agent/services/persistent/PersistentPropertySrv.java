// Stand-in for the agent framework's PersistentPropertySrv (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.persistent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Keeps the properties of a bean in a java.util.Properties text file, one key per property
 * that has a getter (getX or isX) and a setter setX of a String, Integer, Boolean or Long
 * (or int, boolean, long) value; the key is the property name, e.g. "agentPort".
 */
public class PersistentPropertySrv {

    public PersistentPropertySrv() {
    }

    /** Sets the bean's properties from the keys of the file that name one. */
    public void loadProperties(Object bean, String file) throws FileNotFoundException, IOException {
	Properties props = new Properties();
	InputStream in = new FileInputStream(file);
	try {
	    props.load(in);
	}
	finally {
	    in.close();
	}
	for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
	    String key = (String) e.nextElement();
	    Method set = setter(bean.getClass(), key);
	    if (set == null)
		continue;
	    String text = props.getProperty(key).trim();
	    Class t = set.getParameterTypes()[0];
	    try {
		Object value = text;
		if (t == Integer.class || t == int.class)
		    value = text.length() == 0 ? null : Integer.valueOf(text);
		else if (t == Long.class || t == long.class)
		    value = text.length() == 0 ? null : Long.valueOf(text);
		else if (t == Boolean.class || t == boolean.class)
		    value = Boolean.valueOf(text);
		if (value != null || !t.isPrimitive())
		    set.invoke(bean, new Object[] {value});
	    }
	    catch (Exception x) {
		throw new IOException(file + ": bad value for " + key + ": " + text);
	    }
	}
    }

    /** Writes every property of the bean that is not null to the file. */
    public void saveProperties(Object bean, String file) throws IOException {
	Properties props = new Properties();
	Method[] m = bean.getClass().getMethods();
	for (int i = 0; i < m.length; i++) {
	    String n = m[i].getName();
	    int skip = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
	    if (skip == 0 || n.length() == skip || m[i].getParameterTypes().length != 0)
		continue;
	    String key = Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1);
	    if (setter(bean.getClass(), key) == null)
		continue;
	    try {
		Object value = m[i].invoke(bean, new Object[0]);
		if (value != null)
		    props.put(key, value.toString());
	    }
	    catch (Exception x) {
		throw new IOException("cannot read property " + key + ": " + x);
	    }
	}
	OutputStream out = new FileOutputStream(file);
	try {
	    props.store(out, null);
	}
	finally {
	    out.close();
	}
    }

    private static Method setter(Class c, String key) {
	if (key.length() == 0)
	    return null;
	String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
	Method[] m = c.getMethods();
	for (int i = 0; i < m.length; i++) {
	    Class[] p = m[i].getParameterTypes();
	    if (m[i].getName().equals(name) && p.length == 1
		&& (p[0] == String.class || p[0] == Integer.class || p[0] == int.class
		    || p[0] == Long.class || p[0] == long.class
		    || p[0] == Boolean.class || p[0] == boolean.class))
		return m[i];
	}
	return null;
    }
}
