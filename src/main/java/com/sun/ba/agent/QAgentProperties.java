/*
 * Holds the agent's settings on top of the AuthInfo login and password: agent and directory ports,
 * NetFlow destination and lightweight flag. Main fills them from agent.properties and saves them
 * back through its property service.
 */
package com.sun.ba.agent;

import com.sun.jaw.impl.adaptor.security.AuthInfo;

public class QAgentProperties extends AuthInfo {
    /**
     * These initial values stay in effect when a load does not set the field.
     */
    private Integer agentPort = new Integer (6969);
    private Integer dirPort = new Integer (389);

    // Host to send NetFlow information to, if active.
    private String netFlowHost;
    private Integer netFlowPort = new Integer (9991);

    private boolean lightweight = false;

    public QAgentProperties () {
	super ();
    }

    public QAgentProperties (String login, String password) {
	super (login, password);
    }

    public Integer getAgentPort () {
	return agentPort;
    }

    public void setAgentPort (Integer agentPort) {
	this.agentPort = agentPort;
    }

    public Integer getDirPort () {
	return dirPort;
    }

    public void setDirPort (Integer dirPort) {
	this.dirPort = dirPort;
    }

    public boolean isLightweight () {
	return lightweight;
    }

    public String getNetFlowHost () {
	return netFlowHost;
    }

    public Integer getNetFlowPort () {
	return netFlowPort;
    }

    public void setLightweight (boolean lightweight) {
	this.lightweight = lightweight;
    }

    public void setNetFlowHost (String flowHost) {
	this.netFlowHost = flowHost;
    }

    public void setNetFlowPort (Integer flowPort) {
	this.netFlowPort = flowPort;
    }
}
