package cloud.ixlalor.registry.api;

import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;

import java.util.Set;

/**
 * Callback type passed to subscribeTotalGatewayServices; each call carries one definition with its
 * instance set.
 */
public interface GatewayServiceListener {

    void onChange(ServiceDefinition serviceDefinition, Set<ServiceInstance> serviceInstanceSet);
}
