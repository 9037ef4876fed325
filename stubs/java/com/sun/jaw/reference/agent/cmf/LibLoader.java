// Stand-in for the agent framework's LibLoader (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.cmf;

/** Loads a native library from java.library.path. */
public class LibLoader {

    public static void loadLibrary(Class c, String path, String name) {
	System.loadLibrary(name);
    }
}
