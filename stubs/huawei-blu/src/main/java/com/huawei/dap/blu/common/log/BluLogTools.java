/*
 * Stand-in for Huawei BLU's com.huawei.dap.blu.common.log.BluLogTools (not served anywhere).
 * For compiling dubbo-sgp only (scope provided, never on its run-time class path): at run time
 * dubbo-sgp finds no BluLogTools and uses its own LogTools, as it does outside BLU.
 */
package com.huawei.dap.blu.common.log;

public class BluLogTools {
    public static void initLogSettings() {
        // BLU's own log set-up is not available outside BLU
    }

    public static void destoryLogSettings() {
        // BLU's own log set-up is not available outside BLU
    }
}
