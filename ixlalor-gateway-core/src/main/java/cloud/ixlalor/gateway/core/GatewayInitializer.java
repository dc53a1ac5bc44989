package cloud.ixlalor.gateway.core;

import cloud.ixlalor.base.utils.NetUtils;
import cloud.ixlalor.gateway.dto.IxlalorClientConfigure;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.registry.api.InstanceRegisterRepository;

import java.util.Map;
import java.util.Properties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * 网关初始化器：根据 Nacos 相关配置初始化注册中心，构建网关自身的 ServiceDefinition 和 ServiceInstance 并完成注册，
 * 随后订阅注册到网关的服务，将服务定义和服务实例刷新到本地缓存。
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class GatewayInitializer implements CommandLineRunner, EnvironmentAware {
    private final InstanceRegisterRepository instanceRegisterRepository;
    private final DefinitionDynamicManager definitionDynamicManager;
    private Environment environment;

    /**
     * The Environment arrives through EnvironmentAware because it is not a final constructor
     * argument.
     */
    @Override
    public void setEnvironment(@NonNull Environment environment) {
        this.environment = environment;
    }

    /**
     * This runs after the context has started, so local.server.port is already set. The registry
     * must be initialised before register and subscribe are called.
     */
    @Override
    public void run(String... args) throws Exception {
        // 获取 nacos 配置
        IxlalorClientConfigure ixlalorClientConfigure = prepareClientConfigure();

        // 注册中心初始化
        initRegistry(ixlalorClientConfigure);

        // Manual register service definition
        // 构建ServiceDefinition
        ServiceDefinition serviceDefinition = buildServiceDefinition();
        ServiceInstance serviceInstance = buildServiceInstance();
        // register service definition + service instance
        registerService(serviceDefinition, serviceInstance);
        // subscribe data and refresh local cache.
        subscribeToGatewayServices();
    }

    /**
     * It reads the same properties as ConfigCenterInitializer, but with getProperty, so group and
     * address may be null here.
     */
    private IxlalorClientConfigure prepareClientConfigure() {
        IxlalorClientConfigure clientConfigure = new IxlalorClientConfigure();
        clientConfigure.setEnv(environment.getProperty("ixlalor.common.nacos.group"));
        clientConfigure.setServerLists(environment.getProperty("ixlalor.common.nacos.address"));
        Properties props = new Properties();
        props.put("namespace", environment.getProperty("ixlalor.common.nacos.namespace", ""));
        props.put("username", environment.getProperty("ixlalor.common.nacos.username", ""));
        props.put("password", environment.getProperty("ixlalor.common.nacos.password", ""));
        clientConfigure.setProps(props);

        return clientConfigure;
    }

    /**
     * InstanceRegisterRepository init method init client with client config(config refer to register center).
     *
     * @param ixlalorClientConfigure config to register center.
     */
    private void initRegistry(IxlalorClientConfigure ixlalorClientConfigure) {
        instanceRegisterRepository.init(ixlalorClientConfigure);
        log.info("[Ixlalor-Cloud] 初始化注册中心成功 ～～");
    }

    /**
     * @return self service definition.
     */
    private ServiceDefinition buildServiceDefinition() {
        // The application name serves as both uniqueId and serviceId, and because patternPath is
        // left blank, path lookup skips this definition.
        return ServiceDefinition.builder()
                .invokerMap(Map.of())
                .uniqueId(environment.getProperty("spring.application.name"))   // 规定网关唯一ID
                .serviceId(environment.getProperty("spring.application.name"))
                .build();
    }

    /**
     * ServiceInstance is the network entity that provides service,
     * its id is {IP:PORT}
     */
    private ServiceInstance buildServiceInstance() {
        // 获取本机 IP 和服务端口
        String localIp = NetUtils.getLocalIp();
        // Spring Boot sets this once the web server is listening. With assertions off, a missing
        // port fails in Integer.parseInt instead.
        String port = environment.getProperty("local.server.port");
        assert port != null;
        return ServiceInstance.builder()
                // 实例ID为 IP:PORT
                .serviceInstanceId(localIp + ":" + port)
                .ip(localIp)
                .port(Integer.parseInt(port))
                .registerTime(System.currentTimeMillis())
                .build();
    }

    /**
     * 手动注册网关自身的服务定义信息和服务实例信息
     *
     * @param serviceDefinition service definition.
     * @param serviceInstance   service instance.
     */
    private void registerService(ServiceDefinition serviceDefinition, ServiceInstance serviceInstance) {
        instanceRegisterRepository.register(serviceDefinition, serviceInstance);
    }

    // 服务定义与实例的订阅与动态更新
    private void subscribeToGatewayServices() {
        // The callback fires for each refreshed service and stores instances and definition under
        // the same uniqueId.
        instanceRegisterRepository.subscribeTotalGatewayServices((serviceDefinition, serviceInstanceSet) ->
                {
                    log.info("[Ixlalor-Cloud] 注册到网关的服务刷新了，其 ServiceId 为：{}", serviceDefinition.getServiceId());
                    definitionDynamicManager.addServiceInstance(serviceDefinition.getUniqueId(), serviceInstanceSet);
                    definitionDynamicManager.putServiceDefinition(serviceDefinition.getUniqueId(), serviceDefinition);
                }
        );
    }

}
