package org.apache.dubbo.dap.sgp.router.plugins;

import org.apache.dubbo.common.extension.SPI;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.router.ParametersMap;

/**
 * Selects the provider version for a general RESTful request (RESTfulDispatcher).
 * Registered per service name: the extension name in
 * META-INF/dubbo/org.apache.dubbo.dap.sgp.router.plugins.RequestVersionSelectorItf is the service name.
 */
@SPI
public interface RequestVersionSelectorItf extends VersionSelectorParameterItf {
    /**
     * @return the selected version, "*" for any version
     */
    String selectVersion(RequestBean requestBean, ParametersMap parametersMap);
}
