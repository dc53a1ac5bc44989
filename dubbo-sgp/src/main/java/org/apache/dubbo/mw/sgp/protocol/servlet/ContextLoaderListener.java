package org.apache.dubbo.mw.sgp.protocol.servlet;

/**
 * Only the old package name; all behaviour is inherited from the dap listener.
 */
@Deprecated
public class ContextLoaderListener
    extends org.apache.dubbo.dap.sgp.protocol.servlet.ContextLoaderListener
{

}
