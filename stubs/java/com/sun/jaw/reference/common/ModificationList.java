// Stand-in for the agent framework's ModificationList (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.common;

import java.util.Vector;

/** A Vector of Modification. */
public class ModificationList extends Vector {

    public ModificationList() {
    }
}
