// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy;

/** The agent's log; "{}" in the message takes the next argument. */
public class Logger {
    public void debug(Throwable e, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        text.append(message.substring(from));
        AgentProxy.getAgent().record("debug: " + text + " (" + e + ")");
    }
}
