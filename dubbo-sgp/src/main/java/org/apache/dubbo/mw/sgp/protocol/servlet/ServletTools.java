package org.apache.dubbo.mw.sgp.protocol.servlet;

import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet的工具类，封装了对servlet上下文的访问
 *
 */
@Deprecated
public class ServletTools
{

    /**
     * Every method passes straight through to the dap ServletTools, so the state read or set here
     * is the same state that class holds.
     */
    public static String getWarName()
    {
        return org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools.getWarName();
    }

    public static WebApplicationContext getWebappContext()
    {
        return org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools.getWebappContext();
    }

    /**
     * Protected, so only this package and subclasses can replace the shared context.
     */
    protected static void setWebappContext(WebApplicationContext webappContext)
    {
        org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools.setWebappContext(webappContext);
    }

    public static void removeLocalThreadVariable()
    {
        org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools.removeLocalThreadVariable();
    }

    public static void destory()
    {
        org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools.destory();
    }
}
