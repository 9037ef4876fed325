// Stand-in for the agent framework's FrameworkListener (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.cmf;

import java.util.EventListener;

public interface FrameworkListener extends EventListener {

    void handleFrameworkEvent(FrameworkEvent evt);
}
