package org.apache.dubbo.dap.sgp.protocol.servlet;

import com.huawei.dap.blu.common.log.BluLogTools;

import java.lang.reflect.Field;
import java.util.Collection;

import io.netty.channel.EventLoopGroup;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.common.threadlocal.InternalThreadLocal;
import org.apache.dubbo.common.threadpool.manager.ExecutorRepository;
import org.apache.dubbo.config.DubboShutdownHook;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.dap.sgp.blu.log.LogTools;
import org.apache.dubbo.monitor.Monitor;
import org.apache.dubbo.monitor.support.AbstractMonitorFactory;
import org.apache.dubbo.mw.sgp.security.kerb5.Kerb5AuthHelper;
import org.apache.dubbo.remoting.transport.netty4.NettyClient;
import org.apache.dubbo.rpc.RpcContext;
import org.springframework.web.context.WebApplicationContext;

public class ServletTools {

    private static WebApplicationContext webappContext;

    public static String warName = "";

    private static final int EXIT_DELAY_TIME = 1 * 1000;

    /**
     * Set first in destory and never reset in this class, so isShutDown already returns true while
     * the steps below are still running.
     */
    private static volatile boolean shutDownFlag = false;

    public static String getWarName() {
        return warName;
    }

    public static WebApplicationContext getWebappContext() {
        return webappContext;
    }

    @Deprecated
    public static void setWebappContext(WebApplicationContext webappContext) {
        ServletTools.webappContext = webappContext;
    }

    /**
     * Clears the per-thread RpcContext and CXF thread default bus so a pooled request thread does
     * not carry them into its next request.
     */
    public static void removeLocalThreadVariable() {
        RpcContext.removeContext();
        BusFactory.setThreadDefaultBus(null);
    }

    public static void initLogSettings() {
        try {
            // BluLogTools is used only when its class can be loaded; otherwise the module's own
            // LogTools does the work.
            Class.forName("com.huawei.dap.blu.common.log.BluLogTools");
            BluLogTools.initLogSettings();
        } catch (ClassNotFoundException e) {
            LogTools.initLogSettings();
        }
    }

    public static void destoryLogSettings() {
        try {
            // Same class probe and fallback as initLogSettings.
            Class.forName("com.huawei.dap.blu.common.log.BluLogTools");
            BluLogTools.destoryLogSettings();
        } catch (ClassNotFoundException e) {
            LogTools.destoryLogSettings();
        }
    }

    public static void destory() {
        Logger LOGGER = LoggerFactory.getLogger(ServletTools.class);

        shutDownFlag = true;

        LOGGER.debug("start destroy ProtocolConfig in ServletContext.");
        DubboShutdownHook.destroyAll();
        LOGGER.debug("end destroy ProtocolConfig in ServletContext.");

        LOGGER.debug("start destroy monitor in ServletContext.");
        Collection<Monitor> monitors = AbstractMonitorFactory.getMonitors();
        for (Monitor monitor : monitors) {
            monitor.destroy();
        }
        LOGGER.debug("end destroy monitor in ServletContext.");

        LOGGER.debug("start destroy Kerb5Auth in ServletContext.");
        Kerb5AuthHelper.destory();
        LOGGER.debug("end destroy Kerb5Auth in ServletContext.");

        LOGGER.debug("start destroy other things in dubbo.");
        destroyNettyClient();
        LOGGER.debug("end destroy other things in dubbo.");

        // Clears this thread's InternalThreadLocal values before the InternalThreadLocal state
        // itself is destroyed.
        InternalThreadLocal.removeAll();
        InternalThreadLocal.destroy();

        LOGGER.debug("start destroy cxf context.");
        // RESTfulProtocol captures the default bus when it is constructed and registers its JAX-RS
        // endpoints on it.
        Bus bus = BusFactory.getDefaultBus();
        bus.shutdown(true);
        LOGGER.debug("end destroy cxf context.");

        // Dubbo's shared executors are destroyed only after the protocols, monitors and clients
        // above.
        ExecutorRepository executorRepository =
                ExtensionLoader.getExtensionLoader(ExecutorRepository.class).getDefaultExtension();
        executorRepository.destroyAll();

        try {
            // Waits EXIT_DELAY_TIME (1000 ms) before returning. An interrupt only cuts the wait
            // short and is logged.
            Thread.sleep(EXIT_DELAY_TIME);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    // the netty4 client threads are shared by all NettyClients (a static group that Dubbo never shuts down)
    private static void destroyNettyClient() {
        try {
            // The group is a static field, so it is read with a null target. A missing field is
            // only logged.
            Field groupField = NettyClient.class.getDeclaredField("EVENT_LOOP_GROUP");
            groupField.setAccessible(true);
            ((EventLoopGroup) groupField.get(null)).shutdownGracefully();
        } catch (ReflectiveOperationException e) {
            LoggerFactory.getLogger(ServletTools.class).warn(e);
        }
    }

    public static boolean isShutDown() {
        return shutDownFlag;
    }
}
