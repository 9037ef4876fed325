// Stand-in for the agent framework's InvalidPropertyValueException (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

/** Thrown when a property value is refused. */
public class InvalidPropertyValueException extends Exception {

    public InvalidPropertyValueException() {
    }

    public InvalidPropertyValueException(String message) {
	super(message);
    }
}
