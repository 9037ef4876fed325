// Stand-in for the agent framework's Framework (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.cmf;

import com.sun.jaw.reference.agent.services.MetaDataSrvIf;
import com.sun.jaw.reference.agent.services.MoRepSrvIf;
import com.sun.jaw.reference.common.Debug;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ModificationList;
import com.sun.jaw.reference.common.NamedObject;
import com.sun.jaw.reference.common.ObjectName;
import com.sun.jaw.reference.common.ServiceNotFoundException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The agent's object framework: creates objects, keeps them by name in its repository, tells
 * its listeners of each registration (event type 1) and deletion (type 2), and forwards events.
 * No lock is held while it calls into the objects, which may call it back.
 * Serialized (inside a listener stub sent to the agent), it reads back as the framework of the
 * reading JVM, the last one made with a repository.
 */
public class Framework implements Serializable {

    private static Framework current;

    private String domain;
    private transient MoRepSrvIf rep;
    private transient MetaDataSrvIf md;
    private transient Vector listeners = new Vector();

    /** domain null gives "defaultDomain"; rep null makes a framework only good for serializing. */
    public Framework(MoRepSrvIf rep, String domain) {
	this.rep = rep;
	this.domain = domain != null ? domain : "defaultDomain";
	if (rep != null)
	    current = this;
    }

    private Object readResolve() {
	return current != null ? current : this;
    }

    public String getDomain() {
	return domain;
    }

    public MoRepSrvIf getMoRepSrvIf() {
	return rep;
    }

    /** The metadata service, null until one is set (MetaDataSrv sets itself in its initCmf). */
    public MetaDataSrvIf getMetaDataSrvIf() {
	return md;
    }

    public void setMetaDataSrvIf(MetaDataSrvIf md) {
	this.md = md;
    }

    public Object retrieveObject(ObjectName name) throws InstanceNotFoundException {
	Object obj = rep.retrieve(name);
	if (obj == null)
	    throw new InstanceNotFoundException(name.toString());
	return obj;
    }

    /** The registered objects whose name has the domain and class of pattern (a Vector of NamedObject). */
    public Vector getObject(ObjectName pattern, Object query) throws InstanceNotFoundException {
	Vector v = new Vector();
	for (Enumeration e = rep.getNames().elements(); e.hasMoreElements();) {
	    ObjectName n = (ObjectName) e.nextElement();
	    Object obj = rep.retrieve(n);
	    if (obj != null && n.getDomain().equals(pattern.getDomain())
		&& n.getClassName().equals(pattern.getClassName()))
		v.addElement(new NamedObject(n, obj));
	}
	return v;
    }

    public Object newObject(String className, String name, ModificationList mods)
	throws IllegalAccessException, ServiceNotFoundException,
	       InstanceAlreadyExistException, InvocationTargetException {
	return newObject(className, null, name == null ? null : new ObjectName(name), mods);
    }

    public Object newObject(String className, ObjectName name, ModificationList mods)
	throws IllegalAccessException, ServiceNotFoundException,
	       InstanceAlreadyExistException, InvocationTargetException {
	return newObject(className, null, name, mods);
    }

    /**
     * Creates className (loaded by loader, or by this class's loader when null) with its no-arg
     * constructor, then calls its initCmf(Framework, ObjectName, boolean, ModificationList) or
     * initCmf(Framework, ObjectName), which registers it; with neither it is registered here.
     * An exception of the constructor or of initCmf is printed and thrown wrapped.
     */
    public Object newObject(String className, ClassLoader loader, ObjectName name,
			    ModificationList mods)
	throws IllegalAccessException, ServiceNotFoundException,
	       InstanceAlreadyExistException, InvocationTargetException {
	if (name == null)
	    name = new ObjectName(domain, className);
	Object obj;
	Method init = null;
	Object[] args;
	try {
	    Class c = loader == null ? Class.forName(className) : Class.forName(className, true, loader);
	    Constructor ctor = c.getConstructor(new Class[0]);
	    try {
		init = c.getMethod("initCmf", new Class[] {Framework.class, ObjectName.class,
							   boolean.class, ModificationList.class});
		args = new Object[] {this, name, Boolean.FALSE,
				     mods != null ? mods : new ModificationList()};
	    }
	    catch (NoSuchMethodException x) {
		try {
		    init = c.getMethod("initCmf", new Class[] {Framework.class, ObjectName.class});
		}
		catch (NoSuchMethodException y) {
		}
		args = new Object[] {this, name};
	    }
	    obj = ctor.newInstance(new Object[0]);
	    if (init != null)
		call(init, obj, args);
	}
	catch (ClassNotFoundException x) {
	    throw new ServiceNotFoundException(className);
	}
	catch (NoSuchMethodException x) {
	    throw new ServiceNotFoundException(className + ": no public no-arg constructor");
	}
	catch (InstantiationException x) {
	    throw new ServiceNotFoundException(className + ": cannot be instantiated");
	}
	catch (InvocationTargetException x) {
	    Debug.printException(x.getTargetException());
	    throw x;
	}
	if (init == null)
	    addObject(obj, name);
	return obj;
    }

    public void addObject(Object obj, ObjectName name) throws InstanceAlreadyExistException {
	rep.register(obj, name);
	fire(1, name);
    }

    /** Calls the object's deleteCmf() if it has one (it stays registered if that throws), unregisters it. */
    public void delObject(ObjectName name) throws InstanceNotFoundException, InvocationTargetException {
	Object obj = retrieveObject(name);
	try {
	    call(obj.getClass().getMethod("deleteCmf", new Class[0]), obj, new Object[0]);
	}
	catch (NoSuchMethodException x) {
	}
	catch (IllegalAccessException x) {
	    throw new InvocationTargetException(x);
	}
	rep.unregister(name);
	fire(2, name);
    }

    public void addFrameworkListener(FrameworkListener l) {
	if (!listeners.contains(l))
	    listeners.addElement(l);
    }

    public void removeFrameworkListener(FrameworkListener l) {
	listeners.removeElement(l);
    }

    /**
     * Calls, on the object registered under mo, its public one-argument method named by the
     * wrapper's getHandlerName() that accepts the wrapper.
     */
    public void sendEvent(Object wrapper, ObjectName mo)
	throws InstanceNotFoundException, NoSuchMethodException,
	       IllegalAccessException, InvocationTargetException {
	String handler = (String) call(wrapper.getClass().getMethod("getHandlerName", new Class[0]),
				       wrapper, new Object[0]);
	Object target = retrieveObject(mo);
	Method[] m = target.getClass().getMethods();
	for (int i = 0; i < m.length; i++)
	    if (m[i].getName().equals(handler) && m[i].getParameterTypes().length == 1
		&& m[i].getParameterTypes()[0].isInstance(wrapper)) {
		call(m[i], target, new Object[] {wrapper});
		return;
	    }
	throw new NoSuchMethodException(target.getClass().getName() + "." + handler);
    }

    private void fire(int type, ObjectName name) {
	Vector names = new Vector();
	names.addElement(name);
	FrameworkEvent evt = new FrameworkEvent(this, type, names);
	Object[] l = listeners.toArray();
	for (int i = 0; i < l.length; i++)
	    ((FrameworkListener) l[i]).handleFrameworkEvent(evt);
    }

    /** Invokes m, also when its class is not public. */
    static Object call(Method m, Object obj, Object[] args)
	throws IllegalAccessException, InvocationTargetException {
	try {
	    m.setAccessible(true);
	}
	catch (RuntimeException x) {
	}
	return m.invoke(obj, args);
    }
}
