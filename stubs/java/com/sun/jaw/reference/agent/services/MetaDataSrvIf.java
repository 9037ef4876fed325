// Stand-in for the agent framework's MetaDataSrvIf (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.services;

import java.lang.reflect.Method;

/** Finds the methods of a class for reflective calls. */
public interface MetaDataSrvIf {

    /** The public method of c named name that accepts arguments of the given types, or null. */
    Method findMethod(Class c, String name, Class[] types);
}
