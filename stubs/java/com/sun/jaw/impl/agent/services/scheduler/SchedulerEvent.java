// Stand-in for the agent framework's SchedulerEvent (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.impl.agent.services.scheduler;

import java.util.EventObject;

/** An event that a Scheduler fires at its date; the scheduler is its source. */
public class SchedulerEvent extends EventObject {

    public SchedulerEvent(Scheduler source) {
	super(source);
    }
}
