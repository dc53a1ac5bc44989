// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.api.agent.inspect;

import com.tingyun.agent.proxy.AgentProxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link #callOriginal()} stands for the original body of the woven method. The real agent weaves the plug-in's
 * method around the original; here whoever plays the agent hands the original body in beforehand with
 * {@link #original(String, Body)}, keyed by the woven method ("MonitorFilter.invoke"). Without one it gives null.
 */
public final class Inspecter {
    private static final Map<String, Body> ORIGINALS = new ConcurrentHashMap<>();

    private Inspecter() {
    }

    public static void original(String method, Body body) {
        ORIGINALS.put(method, body);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callOriginal() {
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
        String className = caller.getClassName();
        String method = className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName();
        AgentProxy.getAgent().record("original body: " + method);
        Body body = ORIGINALS.get(method);
        try {
            return body == null ? null : (T) body.call();
        } catch (Throwable e) {
            throw Inspecter.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E rethrow(Throwable e) throws E {
        throw (E) e;
    }

    /** The original body of a woven method; it may throw what the method throws. */
    public interface Body {
        Object call() throws Throwable;
    }
}
