// Stand-in for the agent framework's light metadata service (no registry serves the
// framework); written from this agent's callers.
package com.sun.jaw.impl.agent.services.light;

import com.sun.jaw.reference.agent.cmf.Framework;
import com.sun.jaw.reference.agent.services.MetaDataSrvIf;
import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.ObjectName;

import java.lang.reflect.Method;

/** Finds methods by name and argument types; registered, it becomes the framework's metadata service. */
public class MetaDataSrv implements MetaDataSrvIf {

    public MetaDataSrv() {
    }

    public void initCmf(Framework cmf, ObjectName name) throws InstanceAlreadyExistException {
	cmf.addObject(this, name);
	cmf.setMetaDataSrvIf(this);
    }

    /** The public method of c named name whose parameters accept the types, or null; callable when c is not public. */
    public Method findMethod(Class c, String name, Class[] types) {
	Method found = null;
	try {
	    found = c.getMethod(name, types);
	}
	catch (NoSuchMethodException x) {
	    Method[] m = c.getMethods();
	    for (int i = 0; i < m.length && found == null; i++) {
		Class[] p = m[i].getParameterTypes();
		if (!m[i].getName().equals(name) || p.length != types.length)
		    continue;
		int k = 0;
		while (k < p.length && p[k].isAssignableFrom(types[k]))
		    k++;
		if (k == p.length)
		    found = m[i];
	    }
	}
	if (found != null) {
	    try {
		found.setAccessible(true);
	    }
	    catch (RuntimeException x) {
	    }
	}
	return found;
    }
}
