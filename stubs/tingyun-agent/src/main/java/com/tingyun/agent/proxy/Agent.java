// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.HeaderType;
import com.tingyun.api.agent.TracedMethod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The agent: one action per thread, started by the first getAction(). Everything the plug-in hands it is kept as
 * a line in {@link #records()} so a run can be read.
 */
public class Agent {
    /** The header in which the agent carries its trace across applications. */
    public static final String HEADER = "TingyunID";

    private final List<String> records = new ArrayList<>();
    private final AtomicInteger actionIds = new AtomicInteger();
    private final ThreadLocal<Action> actions = new ThreadLocal<>();
    private final Logger logger = new Logger();

    public Logger getLogger() {
        return logger;
    }

    public TracedMethod getTracedMethod() {
        return new TracedMethod(getAction().getId());
    }

    public Action getAction() {
        return getAction(true);
    }

    public Action getAction(boolean create) {
        Action action = actions.get();
        if (action == null && create) {
            action = new Action(actionIds.incrementAndGet());
            actions.set(action);
            record("action started: " + action.getId());
        }
        return action;
    }

    public synchronized void record(String line) {
        records.add(line);
    }

    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public synchronized void clear() {
        records.clear();
    }

    public static String encode(HeaderType type, String value) {
        return type == HeaderType.BASE64 ? Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)) : value;
    }

    public static String decode(HeaderType type, String value) {
        return type == HeaderType.BASE64 ? new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8) : value;
    }
}
