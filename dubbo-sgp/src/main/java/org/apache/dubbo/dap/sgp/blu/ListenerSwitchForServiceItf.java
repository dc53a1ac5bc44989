package org.apache.dubbo.dap.sgp.blu;

/**
 * 由 BLU 生命周期实现：是否启用了 HealthStateListener（启用时服务由生命周期决定何时导出）
 */
public interface ListenerSwitchForServiceItf
{
    /**
     * When true, services are not exported at startup; the lifecycle exports them.
     */
    boolean isHealthStateListenerEnabled();
}
