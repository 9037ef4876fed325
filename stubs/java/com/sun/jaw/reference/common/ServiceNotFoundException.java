// Stand-in for the agent framework's ServiceNotFoundException (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** Thrown when a class, service or device needed is missing. */
public class ServiceNotFoundException extends Exception {

    public ServiceNotFoundException() {
    }

    public ServiceNotFoundException(String message) {
	super(message);
    }
}
