package org.apache.dubbo.dap.sgp.router.plugins;

import java.util.List;

/**
 * The parameters a version selector plug-in reads from the router rule.
 */
public interface VersionSelectorParameterItf {
    /**
     * A null return disables any router rule for the service.
     */
    List<ParameterDescriptor> getParameterDescriptor();
}
