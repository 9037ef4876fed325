// Stand-in for the agent framework's NamedObject (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** A registered object with its name, as Framework.getObject returns them. */
public class NamedObject {

    private ObjectName name;
    private Object object;

    public NamedObject(ObjectName name, Object object) {
	this.name = name;
	this.object = object;
    }

    public ObjectName getName() {
	return name;
    }

    public Object getObject() {
	return object;
    }
}
