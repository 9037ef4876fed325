// Stand-in for the agent framework's Modification (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

import java.io.Serializable;

/** A property value handed to an object when it is created. */
public class Modification implements Serializable {

    private String property;
    private Object value;

    public Modification(String property, Object value) {
	this.property = property;
	this.value = value;
    }

    public String getProperty() {
	return property;
    }

    public Object getValue() {
	return value;
    }
}
