package org.apache.dubbo.dap.sgp.blu.log;

import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.log4j.LogManager;

/**
 * 不在 BLU 中运行时的 sgp 日志配置：Dubbo 的日志交给 log4j，停止时关闭 log4j 的 appender
 */
public class LogTools
{
    public static void initLogSettings()
    {
        LoggerFactory.setLoggerAdapter( "log4j" );
    }

    public static void destoryLogSettings()
    {
        // Closes all log4j appenders, so call it last; later log4j output is not written.
        LogManager.shutdown();
    }
}
