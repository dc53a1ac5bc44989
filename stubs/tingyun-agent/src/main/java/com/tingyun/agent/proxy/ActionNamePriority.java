// Stand-in for the Tingyun APM agent (proprietary, not served): only what the 001_org plug-in calls.
package com.tingyun.agent.proxy;

/** Who named an action. */
public enum ActionNamePriority {
    FRAMEWORK
}
