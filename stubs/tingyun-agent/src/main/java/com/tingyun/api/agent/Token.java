// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

/** Lets work on another thread belong to an action until it expires. */
public class Token {
    private final int actionId;

    public Token(int actionId) {
        this.actionId = actionId;
    }

    public void expire() {
        AgentProxy.getAgent().record("token expired: action " + actionId);
    }
}
