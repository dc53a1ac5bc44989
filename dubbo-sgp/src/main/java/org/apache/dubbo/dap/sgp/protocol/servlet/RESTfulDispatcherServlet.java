package org.apache.dubbo.dap.sgp.protocol.servlet;

import com.huawei.dap.blu.common.BluLifeCycle;
import com.huawei.dap.blu.common.lifecycle.LifeCycleStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.ServletException;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.dap.sgp.blu.ListenerSwitchForServiceItf;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.dubbo.mw.sgp.protocol.restful.TomcatUtils;
import org.apache.dubbo.remoting.http.servlet.DispatcherServlet;
import org.apache.dubbo.rpc.model.ApplicationModel;

/**
 * The static export and unexport entry points act on the single initialized instance and the
 * service list it captured in init.
 */
public class RESTfulDispatcherServlet extends DispatcherServlet
{

    private static final long serialVersionUID = 5766349180380479990L;

    private static final Logger LOGGER = LoggerFactory.getLogger( RESTfulDispatcherServlet.class );

    /**
     * Snapshot of the configured services taken in init and iterated by the operation threads. It
     * is null before init.
     */
    private static List< ServiceConfig > services = null;

    private static volatile RESTfulDispatcherServlet instance = null;

    /**
     * Records an export request made before init. init then exports even when the health-state
     * listener would otherwise delay it.
     */
    private static volatile boolean needExportAfterInitFinished = false;
    
    /**
     * Set only after the synchronous unexport in destroy has finished.
     */
    private static volatile boolean destroyed = false;

    // 记录初始化RESTfulDispatcherServlet使用的classloader
    private ClassLoader restfulServletClassLoader = null;

    public static void exportServices()
    {
        // The lock only covers starting the thread. The export itself runs later on that daemon
        // thread.
        if ( instance != null )
        {
            synchronized ( instance )
            {
                ServiceOperate.generateServiceOperationThread( ServiceOperation.EXPORT_SERVICE );
            }
        }
        else
        {
            // Before init the request is only remembered, and init acts on it.
            needExportAfterInitFinished = true;
            LOGGER.warn( "RESTfulDispatcherServlet is not ready, will export services after init finished." );
        }
    }

    public static void unexportServices()
    {
        if ( instance != null )
        {
            synchronized ( instance )
            {
                ServiceOperate.generateServiceOperationThread( ServiceOperation.UNEXPORT_SERVICE );
            }
        }
        else
        {
            // An unexport request before init is not remembered, only logged.
            LOGGER.error( "RESTfulDispatcherServlet instance is null." );
        }
    }
    
    public static boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void init()
        throws ServletException
    {
        super.init();

        // From here on, exportServices starts an operation thread instead of setting
        // needExportAfterInitFinished.
        instance = this;

        services = new ArrayList( ApplicationModel.getConfigManager().getServices() );
        // Operation threads use this loader as their context class loader.
        restfulServletClassLoader = Thread.currentThread().getContextClassLoader();

        // A missing war name aborts init. A missing container id only warns, and the value is
        // still set as it is.
        String warName = RESTfulUtils.getWarName( getInstance() );
        if ( StringUtils.isEmpty( warName ) )
        {
            throw new ServletException( "failed to get war name." );
        }

        String containerId = RESTfulUtils.getContainerId();
        if ( StringUtils.isEmpty( containerId ) )
        {
            LOGGER.warn( "failed to get container id." );
        }

        for ( ServiceConfig service : services )
        {
            setParameter( service, "warname", warName );
            setParameter( service, "containerid", containerId );
            // auth=true is added only in a security container.
            if ( RESTfulUtils.isSecurityContainer() )
            {
                setParameter( service, "auth", "true" );
            }

            // delay未配置时默认设置为3s
            if ( service.getDelay() == null )
            {
                service.setDelay( 3000 );
            }

            // This can throw ServletException, which ends init before any export.
            fillProtocolPort( service );
        }

        // 存在LifeCycleServlet且启用了HealthStateListener时不立即导出，否则立即导出所有服务
        // 若init完成前已请求过导出(needExportAfterInitFinished=true)，则同样立即导出所有服务
        boolean needExportImmediately = false;
        try
        {
            boolean isLifeCycleServletExists = false;
            boolean isHealthStateListenerEnabled = false;
            isLifeCycleServletExists = LifeCycleStore.getCycleStoreInstance().isLifeCycleServletExists();
            if ( isLifeCycleServletExists )
            {
                ServiceLoader< BluLifeCycle > lifeServiceLoader = ServiceLoader.load( BluLifeCycle.class );
                for ( BluLifeCycle lifeCycle : lifeServiceLoader )
                {
                    // Only the first BluLifeCycle implementing ListenerSwitchForServiceItf is
                    // consulted.
                    if ( lifeCycle instanceof ListenerSwitchForServiceItf )
                    {
                        isHealthStateListenerEnabled = ( (ListenerSwitchForServiceItf)lifeCycle ).isHealthStateListenerEnabled();
                        break;
                    }
                }
            }

            // Example: with a lifecycle servlet present, the listener enabled and no earlier
            // request, this is false, so export waits for a later exportServices call.
            needExportImmediately = !( isLifeCycleServletExists && isHealthStateListenerEnabled ) || needExportAfterInitFinished;
            String msg = String.format( "isLifeCycleServletExists=%s, isHealthStateListenerEnabled=%s, "
                + "needExportAfterInitFinished=%s, so needExportImmediately=%s", isLifeCycleServletExists,
                isHealthStateListenerEnabled, needExportAfterInitFinished, needExportImmediately );
            LOGGER.info( msg );
        }
        catch ( Throwable e )
        {
            // NoClassDefFoundError包含在Throwable内
            needExportImmediately = true;
            LOGGER.warn( "exception occured while check the LifeCycleServlet, maybe this webapp "
                + "is running in the cluster without HealthStateListener or out of cluster, exception info: caused by:"
                + e.getCause() + " message:" + e.getMessage() );
            LOGGER.debug( "exception detail:", e );
        }

        if ( needExportImmediately )
        {
            LOGGER.info( "will try to export services now..." );
            exportServices();
        }
    }

    /**
     * Runs on the calling thread rather than through an operation thread, so services are already
     * unexported when destroy returns.
     */
    @Override
    public void destroy()
    {
        // 清理取消服务
        new ServiceOperate( ServiceOperation.UNEXPORT_SERVICE ).run();

        destroyed = true;
    }

    // warname, containerid and auth are parameters of the service (its URL carries them to the protocol)
    private static void setParameter( ServiceConfig service, String key, String value )
    {
        // A null map is replaced with a new one. An existing key is overwritten.
        Map< String, String > parameters = service.getParameters();
        if ( parameters == null )
        {
            parameters = new HashMap< String, String >();
        }
        parameters.put( key, value );
        service.setParameters( parameters );
    }

    // Dubbo 2.7 keeps an unexported ServiceConfig marked exported and refuses to export it again: make it exportable
    private static void resetExported( ServiceConfig service )
    {
        try
        {
            // Both flags are cleared by field name. If the first field cannot be set, the second
            // is not touched and the service may stay unexportable.
            for ( String flag : new String[] { "exported", "unexported" } )
            {
                Field field = ServiceConfig.class.getDeclaredField( flag );
                field.setAccessible( true );
                field.setBoolean( service, false );
            }
        }
        catch ( ReflectiveOperationException e )
        {
            LOGGER.warn( "can't make service " + service.getInterface() + " exportable again.", e );
        }
    }

    /**
     * Every protocol of the service gets the Tomcat http port. https is used only when
     * getContainerListenPort finds no http connector, and then encrypt=true is added as well. With
     * neither, init fails with the http exception as cause.
     */
    private void fillProtocolPort( ServiceConfig service )
        throws ServletException
    {
        // 优先获取tomcat容器中http协议的监听端口配置，如果http不存在，则查找https
        int defaultPort = -1;
        boolean isEncrypt = false;
        try
        {
            defaultPort = TomcatUtils.getContainerListenPort( "http" );
        }
        catch ( IllegalStateException e )
        {
            try
            {
                defaultPort = TomcatUtils.getContainerListenPort( "https" );
                isEncrypt = true;
            }
            catch ( IllegalStateException e2 )
            {
                throw new ServletException( e );
            }
        }

        List< ProtocolConfig > protocolConfigList = service.getProtocols();
        for ( ProtocolConfig protocolConfig : protocolConfigList )
        {
            // 填充port配置，随后设置encrypt配置
            protocolConfig.setPort( defaultPort );

            if ( isEncrypt )
            {
                Map< String, String > parameters = protocolConfig.getParameters();
                if ( parameters == null )
                {
                    parameters = new HashMap< String, String >();
                    protocolConfig.setParameters( parameters );
                }
                parameters.put( "encrypt", "true" );
            }
        }
    }
    
    private static enum ServiceOperation
    {
        /**
         * desc becomes the thread name suffix, e.g. "main-ExportServices" when called from a
         * thread named "main".
         */
        EXPORT_SERVICE( "ExportServices" ), UNEXPORT_SERVICE( "UnexportServices" );

        private String desc = "";

        ServiceOperation( String desc )
        {
            this.desc = desc;
        }

        public String getDesc()
        {
            return desc;
        }
    }

    private static class ServiceOperate implements Runnable
    {
        private ServiceOperation operation = null;

        public ServiceOperate( ServiceOperation operation )
        {
            this.operation = operation;
        }

        /**
         * Reads instance, so it must only be called once instance is set. Both callers check this.
         */
        public static void generateServiceOperationThread( ServiceOperation operation )
        {
            Thread thread = new Thread( new ServiceOperate( operation ) );
            // 使用初始化RESTfulDispatcherServlet时的classloader运行服务操作
            thread.setContextClassLoader( instance.restfulServletClassLoader );
            thread.setName( Thread.currentThread().getName() + "-" + operation.getDesc() );
            // Daemon, so a pending export or unexport thread does not keep the JVM alive.
            thread.setDaemon( true );
            thread.start();
        }

        @Override
        public void run()
        {
            switch ( operation )
            {
                case EXPORT_SERVICE:
                    LOGGER.debug( "do export services." );
                    for ( ServiceConfig service : services )
                    {
                        // Already exported services are skipped, so repeated export requests do no
                        // harm.
                        if ( !service.isExported() )
                        {
                            service.export();
                        }
                    }
                    break;

                case UNEXPORT_SERVICE:
                    LOGGER.debug( "do unexport services." );
                    for ( ServiceConfig service : services )
                    {
                        if ( service.isExported() )
                        {
                            service.unexport();
                            // Without this reset, a later EXPORT_SERVICE would not export the
                            // service again.
                            resetExported( service );
                        }
                    }
                    break;
                default:
                    LOGGER.error( "should not be here.", new IllegalStateException() );
                    break;
            }

        }
    }

}
