// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy;

/** Entry point of the plug-ins into the agent. */
public final class AgentProxy {
    private static final Agent AGENT = new Agent();

    public static final Instrumentation instrumentation = new Instrumentation();

    private AgentProxy() {
    }

    public static Agent getAgent() {
        return AGENT;
    }
}
