// Stand-in for the agent framework's light repository service (no registry serves the
// framework); written from this agent's callers.
package com.sun.jaw.impl.agent.services.light;

import com.sun.jaw.reference.agent.services.MoRepSrvIf;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;

import java.util.Hashtable;
import java.util.Vector;

/** Keeps the registered objects in memory, by name. */
public class RepositorySrv implements MoRepSrvIf {

    private Hashtable objects = new Hashtable();

    public RepositorySrv() {
    }

    public synchronized void register(Object obj, ObjectName name)
	throws InstanceAlreadyExistException {
	if (objects.containsKey(name))
	    throw new InstanceAlreadyExistException(name.toString());
	objects.put(name, obj);
    }

    public synchronized void unregister(ObjectName name) throws InstanceNotFoundException {
	if (objects.remove(name) == null)
	    throw new InstanceNotFoundException(name.toString());
    }

    public Object retrieve(ObjectName name) {
	return objects.get(name);
    }

    public synchronized Vector getNames() {
	return new Vector(objects.keySet());
    }
}
