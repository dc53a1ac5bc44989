// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.AgentProxy;

/** A timed part of an action. */
public class Segment {
    private final String name;
    private final long start = System.nanoTime();

    public Segment(String name) {
        this.name = name;
    }

    public void end() {
        AgentProxy.getAgent().record("segment ended: " + name + " after " + (System.nanoTime() - start) / 1000 + " us");
    }
}
