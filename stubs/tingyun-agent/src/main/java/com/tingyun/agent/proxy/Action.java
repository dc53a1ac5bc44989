// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.ExtendedRequest;
import com.tingyun.api.agent.InHeaders;
import com.tingyun.api.agent.Segment;
import com.tingyun.api.agent.Token;

import java.util.Map;
import java.util.TreeMap;

/** One traced transaction (a request served); records what it is told. */
public class Action {
    private final int id;

    Action(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    public void setWebRequest(ExtendedRequest request) {
        Map<String, String> parameters = new TreeMap<>();
        request.getParameterMap().forEach((k, v) -> parameters.put(k, String.join(",", v)));
        record("web request: " + request.getRequestURL() + " " + parameters);
    }

    public void provideHeaders(InHeaders headers) {
        String value = headers.getHeader(Agent.HEADER);
        record("inbound headers (" + headers.getHeaderType() + "): " + Agent.HEADER + "="
                + (value == null ? null : Agent.decode(headers.getHeaderType(), value)));
    }

    public void setActionName(ActionNamePriority priority, boolean override, String category, String... names) {
        record("action name (" + priority + (override ? ", override" : "") + "): " + category + "/" + String.join("/", names));
    }

    public Token getToken() {
        return new Token(id);
    }

    public Segment startSegment(String metricName, String className, String methodName) {
        record("segment started: " + metricName + " (" + className + "." + methodName + ")");
        return new Segment(metricName);
    }

    private void record(String line) {
        AgentProxy.getAgent().record("action " + id + " " + line);
    }
}
