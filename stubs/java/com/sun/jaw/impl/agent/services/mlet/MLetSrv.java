// Stand-in for the agent framework's M-Let service (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.mlet;

import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the beans that an M-Let file names: each <MLET CODE=class ARCHIVE=jar[,jar] NAME=name
 * [CODEBASE=url]> tag gives a bean, created through the framework from the archives (relative
 * to CODEBASE, by default the file's folder) and registered under NAME ("domain:" is added when
 * NAME has none; without NAME the class name is used).
 */
public class MLetSrv {

    private static final Pattern TAG = Pattern.compile("<\\s*MLET\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("(\\w+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

    private Framework cmf;
    private Hashtable loaders = new Hashtable();	// archive URLs -> class loader

    public MLetSrv() {
    }

    public void initCmf(Framework cmf, ObjectName name, boolean permanent, ModificationList mods)
	throws InstanceAlreadyExistException {
	this.cmf = cmf;
	cmf.addObject(this, name);
    }

    public Vector performLocalLoadURL(URL url) throws ServiceNotFoundException {
	return performLocalLoadURL(url.toString());
    }

    /** Creates the beans of the M-Let file; returns each bean, or the Throwable of each that failed. */
    public Vector performLocalLoadURL(String urlstr) throws ServiceNotFoundException {
	URL url;
	String text;
	try {
	    url = new URL(urlstr);
	    InputStream in = url.openStream();
	    try {
		text = new String(in.readAllBytes(), "ISO-8859-1");
	    }
	    finally {
		in.close();
	    }
	}
	catch (IOException x) {
	    throw new ServiceNotFoundException(urlstr + ": " + x);
	}
	Vector result = new Vector();
	for (Matcher tag = TAG.matcher(text); tag.find();) {
	    Hashtable attrs = new Hashtable();
	    for (Matcher a = ATTR.matcher(tag.group(1)); a.find();) {
		String v = a.group(2);
		if (v.startsWith("\"") || v.startsWith("'"))
		    v = v.substring(1, v.length() - 1);
		attrs.put(a.group(1).toUpperCase(), v);
	    }
	    try {
		result.addElement(create(url, attrs));
	    }
	    catch (InvocationTargetException x) {
		result.addElement(x.getTargetException());
	    }
	    catch (Throwable x) {
		result.addElement(x);
	    }
	}
	return result;
    }

    private Object create(URL url, Hashtable attrs) throws Exception {
	String code = (String) attrs.get("CODE");
	if (code == null)
	    throw new ServiceNotFoundException(url + ": <MLET> without CODE");
	if (code.endsWith(".class"))
	    code = code.substring(0, code.length() - 6);
	URL base = url;
	if (attrs.get("CODEBASE") != null) {
	    String cb = (String) attrs.get("CODEBASE");
	    base = new URL(url, cb.endsWith("/") ? cb : cb + "/");
	}
	Vector jars = new Vector();
	String archive = (String) attrs.get("ARCHIVE");
	for (StringTokenizer st = new StringTokenizer(archive == null ? "" : archive, ", "); st.hasMoreTokens();)
	    jars.addElement(new URL(base, st.nextToken()));
	if (jars.isEmpty())
	    jars.addElement(new URL(base, "."));
	ClassLoader loader;
	synchronized (loaders) {
	    loader = (ClassLoader) loaders.get(jars.toString());
	    if (loader == null) {
		loader = new URLClassLoader((URL[]) jars.toArray(new URL[0]), getClass().getClassLoader());
		loaders.put(jars.toString(), loader);
	    }
	}
	String name = (String) attrs.get("NAME");
	if (name == null)
	    name = code;
	if (name.indexOf(':') < 0)
	    name = cmf.getDomain() + ":" + name;
	return cmf.newObject(code, loader, new ObjectName(name), null);
    }

    /** The resource name from the loaded archives, else relative to base; null if none is found. */
    public URL performGetResource(URL base, String name) {
	synchronized (loaders) {
	    for (Enumeration e = loaders.elements(); e.hasMoreElements();) {
		URL u = ((URLClassLoader) e.nextElement()).findResource(name);
		if (u != null)
		    return u;
	    }
	}
	try {
	    URL u = new URL(base, name);
	    u.openStream().close();
	    return u;
	}
	catch (IOException x) {
	    return null;
	}
    }
}
