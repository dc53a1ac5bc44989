// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

/** Headers of an inbound call, read by the agent. */
public interface InHeaders {
    HeaderType getHeaderType();

    String getHeader(String name);

    boolean canBack();
}
