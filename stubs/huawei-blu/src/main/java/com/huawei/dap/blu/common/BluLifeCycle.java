/*
 * Stand-in for Huawei BLU's com.huawei.dap.blu.common.BluLifeCycle (not served anywhere).
 * For compiling 014_dubbo only (scope provided, never on its run-time class path): 014_dubbo loads
 * its implementations with ServiceLoader and asks those that are ListenerSwitchForServiceItf.
 */
package com.huawei.dap.blu.common;

public interface BluLifeCycle {
}
