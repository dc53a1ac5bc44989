package org.apache.dubbo.dap.sgp.router.plugins.mgt;

import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.dap.sgp.router.plugins.InvocationVersionSelectorItf;
import org.apache.dubbo.dap.sgp.router.plugins.RequestVersionSelectorItf;

/**
 * The version selector plug-ins, found per service name through Dubbo's extension loader
 * (the extension name is the service name; one instance per service).
 */
public class VersionSelectorPluginsDepot {

    public static RequestVersionSelectorItf getRequestVersionSelector(String serviceName) {
        return getSelector(RequestVersionSelectorItf.class, serviceName);
    }

    public static InvocationVersionSelectorItf getInvocationVersionSelector(String serviceName) {
        return getSelector(InvocationVersionSelectorItf.class, serviceName);
    }

    /**
     * A null or empty name yields null without touching the extension loader.
     */
    private static <T> T getSelector(Class<T> selectorType, String serviceName) {
        if (serviceName == null || serviceName.isEmpty()) {
            return null;
        }
        ExtensionLoader<T> loader = ExtensionLoader.getExtensionLoader(selectorType);
        // hasExtension is checked first, so an unregistered service name gives null instead of the
        // loader's error.
        return loader.hasExtension(serviceName) ? loader.getExtension(serviceName) : null;
    }
}
