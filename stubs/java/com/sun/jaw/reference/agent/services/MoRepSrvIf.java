// Stand-in for the agent framework's MoRepSrvIf (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.services;

import com.sun.jaw.reference.common.InstanceAlreadyExistException;
import com.sun.jaw.reference.common.InstanceNotFoundException;
import com.sun.jaw.reference.common.ObjectName;

import java.util.Vector;

/** Repository of the objects registered in the framework, by name. */
public interface MoRepSrvIf {

    void register(Object obj, ObjectName name) throws InstanceAlreadyExistException;

    void unregister(ObjectName name) throws InstanceNotFoundException;

    /** The object registered under name, or null. */
    Object retrieve(ObjectName name);

    /** The names registered now. */
    Vector getNames();
}
