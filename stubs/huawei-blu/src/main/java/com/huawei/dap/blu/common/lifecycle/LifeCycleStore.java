/*
 * Stand-in for Huawei BLU's com.huawei.dap.blu.common.lifecycle.LifeCycleStore (not served anywhere).
 * For compiling dubbo-sgp only (scope provided, never on its run-time class path). Outside BLU no
 * LifeCycleServlet is ever registered, so the store says none exists.
 */
package com.huawei.dap.blu.common.lifecycle;

public class LifeCycleStore {
    private static final LifeCycleStore INSTANCE = new LifeCycleStore();

    private volatile boolean lifeCycleServletExists;

    public static LifeCycleStore getCycleStoreInstance() {
        return INSTANCE;
    }

    public boolean isLifeCycleServletExists() {
        return lifeCycleServletExists;
    }
}
