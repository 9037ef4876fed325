// Stand-in for the agent framework's ObjectName (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

import java.io.Serializable;

/**
 * Name of a registered object: "domain:class.name" or "domain:class.name.prop=v,prop2=w".
 * The properties start at the last '.' before the first '='.
 */
public class ObjectName implements Serializable {

    private String name;
    private String domain;
    private String className;

    public ObjectName(String name) {
	this.name = name;
	int colon = name.indexOf(':');
	domain = colon < 0 ? "" : name.substring(0, colon);
	String rest = name.substring(colon + 1);
	int eq = rest.indexOf('=');
	int dot = eq < 0 ? -1 : rest.lastIndexOf('.', eq);
	className = dot < 0 ? rest : rest.substring(0, dot);
    }

    public ObjectName(String domain, String className) {
	this(domain + ":" + className);
    }

    public String getDomain() {
	return domain;
    }

    public String getClassName() {
	return className;
    }

    public String toString() {
	return name;
    }

    public boolean equals(Object o) {
	return o instanceof ObjectName && name.equals(((ObjectName) o).name);
    }

    public int hashCode() {
	return name.hashCode();
    }
}
