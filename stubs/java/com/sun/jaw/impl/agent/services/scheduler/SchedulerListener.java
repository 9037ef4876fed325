// Stand-in for the agent framework's SchedulerListener (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.scheduler;

import java.util.EventListener;

public interface SchedulerListener extends EventListener {

    void handleScheduler(SchedulerEvent evt);
}
