// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

/** Headers of an outbound call, into which the agent writes its own. */
public interface OutHeaders {
    HeaderType getHeaderType();

    void setHeader(String name, String value);
}
