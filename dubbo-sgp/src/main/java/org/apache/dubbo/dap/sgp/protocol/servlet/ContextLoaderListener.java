package org.apache.dubbo.dap.sgp.protocol.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.dap.sgp.common.CommonUtils;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckHelper;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener
    implements ServletContextListener
{

    /**
     * Static initializers run in textual order, so the log settings are applied before the LOGGER
     * field below obtains its logger.
     */
    static
    {
        ServletTools.initLogSettings();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger( ContextLoaderListener.class );

    @Override
    public void contextInitialized( ServletContextEvent event )
    {
        LOGGER.info( "============== begin to invoke th SGP : init context ===============" );

        RESTfulUtils.tryInitWarName( event.getServletContext() );

        // 从容器中初始化配置
        CommonUtils.tryInitPropertiesFromContainer();

        // Runs after the WAR name and container properties are set, so both are already in place
        // when the Spring root context starts.
        super.contextInitialized( event );

        WebApplicationContext webappContext =
            WebApplicationContextUtils.getWebApplicationContext( event.getServletContext() );

        ServletTools.setWebappContext( webappContext );
    }

    @Override
    public void contextDestroyed( ServletContextEvent event )
    {
        // Closes the Spring context first; the SGP helpers are released only afterwards.
        super.contextDestroyed( event );
        ServletTools.destory();

        AuthorityCheckHelper.destroy();

        // 关闭和销毁sgp日志相关配置
        ServletTools.destoryLogSettings();
        LOGGER.info( "============== leave the SGP : destroy context ===============" );
    }

}
