// Stand-in for the agent framework's FrameworkEvent (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.cmf;

import java.util.EventObject;
import java.util.Vector;

/** Type 1: objects registered; type 2: objects deleted. */
public class FrameworkEvent extends EventObject {

    private Integer type;
    private Vector names;

    public FrameworkEvent(Object source, int type, Vector names) {
	super(source);
	this.type = Integer.valueOf(type);
	this.names = names;
    }

    public Integer getEventType() {
	return type;
    }

    /** A Vector of ObjectName. */
    public Vector getEventObjectNames() {
	return names;
    }
}
