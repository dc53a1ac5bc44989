// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent;

/** How the agent's own headers travel: as they are (MESSAGE) or Base64-encoded (BASE64, e.g. over HTTP). */
public enum HeaderType {
    BASE64,
    MESSAGE
}
