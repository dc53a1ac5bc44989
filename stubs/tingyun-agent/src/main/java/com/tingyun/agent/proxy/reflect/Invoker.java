// Stand-in for the Tingyun APM agent (proprietary, not served): only what the agent-plugin-dubbo20 plug-in calls.
package com.tingyun.agent.proxy.reflect;

import java.lang.reflect.Method;

public final class Invoker {
    private Invoker() {
    }

    /** The method of that name and parameter types on the object's class or a superclass, made accessible. */
    public static Method getAccessibleMethodByName(Object target, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
