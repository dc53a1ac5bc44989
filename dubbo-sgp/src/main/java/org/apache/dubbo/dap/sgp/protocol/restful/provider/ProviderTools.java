package org.apache.dubbo.dap.sgp.protocol.restful.provider;

import java.util.Collection;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.common.utils.CollectionUtils;
import org.apache.dubbo.dap.sgp.protocol.servlet.RESTfulDispatcherServlet;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.support.AbstractRegistryFactory;
import org.apache.dubbo.registry.zookeeper.ZookeeperRegistry;

public class ProviderTools
{
    private static final Logger LOGGER = LoggerFactory.getLogger( ProviderTools.class );

    public static void exportServices()
    {
        RESTfulDispatcherServlet.exportServices();
    }

    public static void unexportServices()
    {
        RESTfulDispatcherServlet.unexportServices();
    }

    /**
     * Healthy needs at least one registry and every ZooKeeper registry available. If registries
     * exist but none is ZooKeeper, the array is empty and this returns true.
     */
    public static boolean isRegistryHealthy()
    {
        boolean isHealthy = true;
        ZookeeperRegistry[] registries = getZKRegistries();
        
        if (registries != null) {
            for (ZookeeperRegistry registry : registries) {
                if (!registry.isAvailable() ) {
                    isHealthy = false;
                    LOGGER.warn( "registry[" + registry + "] is not available." );
                    return isHealthy;
                }
            }
        } else {
            isHealthy = false;
            LOGGER.warn( "can not get any registry info." );
            return isHealthy;
        }

        
        return isHealthy;
    }

    private static ZookeeperRegistry[] getZKRegistries()
    {
    	ZookeeperRegistry[] zkRegistries = null;

        Collection<Registry> registries = AbstractRegistryFactory.getRegistries();

        // With no registries this returns null, which isRegistryHealthy treats as unhealthy.
        if ( CollectionUtils.isNotEmpty( registries ) )
        {
            zkRegistries = registries.stream().filter(ZookeeperRegistry.class::isInstance).toArray(ZookeeperRegistry[]::new);

            StringBuilder sb = new StringBuilder();
            for ( Registry registry : registries )
            {
                sb.append( registry.getUrl() + "\n" );
            }
            LOGGER.debug( "registries:\n" + sb );
        } else {
            LOGGER.warn("there is no registry available.");
        }

        return zkRegistries;
    }
}
