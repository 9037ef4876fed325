// Stand-in for the agent framework's ActivatableIf (no registry serves the framework);
// written from this agent's callers.
package com.sun.jaw.reference.agent.services;

/** An object that can be started and stopped. */
public interface ActivatableIf {

    boolean isActive();

    void performStart();

    void performStop();
}
