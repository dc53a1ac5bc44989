package org.apache.dubbo.dap.sgp.router.plugins;

import org.apache.dubbo.common.extension.SPI;
import org.apache.dubbo.dap.sgp.protocol.restful.InvocationBean;
import org.apache.dubbo.dap.sgp.router.ParametersMap;

/**
 * Selects the provider version for a typed interface call.
 * Registered per service name: the extension name in
 * META-INF/dubbo/org.apache.dubbo.dap.sgp.router.plugins.InvocationVersionSelectorItf is the service name.
 */
@SPI
public interface InvocationVersionSelectorItf extends VersionSelectorParameterItf {
    /**
     * @return the selected version, "*" for any version
     */
    String selectVersion(InvocationBean invocationBean, ParametersMap parametersMap);
}
