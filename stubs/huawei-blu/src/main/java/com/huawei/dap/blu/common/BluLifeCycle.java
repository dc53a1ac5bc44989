/*
 * Stand-in for Huawei BLU's com.huawei.dap.blu.common.BluLifeCycle (not served anywhere).
 * For compiling dubbo-sgp only (scope provided, never on its run-time class path): dubbo-sgp loads
 * its implementations with ServiceLoader and asks those that are ListenerSwitchForServiceItf.
 */
package com.huawei.dap.blu.common;

public interface BluLifeCycle {
}
