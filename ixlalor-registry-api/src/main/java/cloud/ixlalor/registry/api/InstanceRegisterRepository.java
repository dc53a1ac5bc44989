package cloud.ixlalor.registry.api;

import cloud.ixlalor.gateway.dto.IxlalorClientConfigure;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.spi.SPI;

@SPI
public interface InstanceRegisterRepository {

    /**
     * Optional hook; the default does nothing, so implementations needing configure must override
     * it.
     */
    default void init(IxlalorClientConfigure configure){

    }


    void register(ServiceDefinition serviceDefinition, ServiceInstance serviceInstance);

    void deregister(ServiceDefinition serviceDefinition, ServiceInstance serviceInstance);

    /**
     * Default does nothing; overriding is optional.
     */
    default void closeRepository(){

    }

    void subscribeTotalGatewayServices(GatewayServiceListener listener);


}
