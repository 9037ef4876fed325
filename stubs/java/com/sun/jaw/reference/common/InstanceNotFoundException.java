// Stand-in for the agent framework's InstanceNotFoundException (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** Thrown when no object is registered under the name. */
public class InstanceNotFoundException extends Exception {

    public InstanceNotFoundException() {
    }

    public InstanceNotFoundException(String message) {
	super(message);
    }
}
