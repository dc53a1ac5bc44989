package org.apache.dubbo.mw.sgp.protocol.restful;

/**
 * The servlet entrance of restful invocation.
 */
@Deprecated
public class RESTfulDispatcherServlet extends org.apache.dubbo.dap.sgp.protocol.servlet.RESTfulDispatcherServlet
    {

  /**
   * Fixed so serialized instances stay compatible across recompiles.
   */
  private static final long serialVersionUID = 5766349180380479990L;
}
