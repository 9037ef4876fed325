// Stand-in for the agent framework's InstanceAlreadyExistException (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** Thrown when an object is already registered under the name. */
public class InstanceAlreadyExistException extends Exception {

    public InstanceAlreadyExistException() {
    }

    public InstanceAlreadyExistException(String message) {
	super(message);
    }
}
