// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.Agent;
import com.tingyun.agent.proxy.AgentProxy;
import com.tingyun.api.agent.datastore.RPCParameters;

/** The method being traced; reports external calls and writes the agent's header into outbound calls. */
public class TracedMethod {
    private final int actionId;

    public TracedMethod(int actionId) {
        this.actionId = actionId;
    }

    public void reportAsExternal(RPCParameters parameters) {
        AgentProxy.getAgent().record("external RPC: " + parameters);
    }

    public void addOutboundRequestHeaders(OutHeaders headers) {
        String value = Agent.encode(headers.getHeaderType(), "x=" + actionId);
        headers.setHeader(Agent.HEADER, value);
        AgentProxy.getAgent().record("outbound headers (" + headers.getHeaderType() + "): " + Agent.HEADER + "=" + value);
    }
}
