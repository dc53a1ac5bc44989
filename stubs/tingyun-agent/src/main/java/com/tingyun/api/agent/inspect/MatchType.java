// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent.inspect;

public enum MatchType {
    ExactClass,
    BaseClass
}
