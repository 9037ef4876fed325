// Stand-in for the agent framework's AgentSecurityManager (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.security;

import java.security.Permission;

/**
 * The security manager Main installs. The agent opens sockets, reads and writes its settings,
 * loads its native library and bean archives, calls by reflection and exits, so it permits all.
 */
@SuppressWarnings("removal")
public class AgentSecurityManager extends SecurityManager {

    public AgentSecurityManager() {
    }

    public void checkPermission(Permission perm) {
    }

    public void checkPermission(Permission perm, Object context) {
    }
}
