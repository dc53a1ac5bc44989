// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy;

import java.lang.reflect.Method;

/** Weaves further methods at run time; here it records which. */
public class Instrumentation {
    public void instrument(Method method, String component) {
        AgentProxy.getAgent().record("instrumented: " + method.getDeclaringClass().getName() + "." + method.getName() + " as " + component);
    }
}
