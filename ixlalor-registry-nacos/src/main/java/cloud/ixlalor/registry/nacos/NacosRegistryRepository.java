package cloud.ixlalor.registry.nacos;

import cloud.ixlalor.base.IxlalorException;
import cloud.ixlalor.gateway.dto.IxlalorClientConfigure;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.registry.api.GatewayServiceListener;
import cloud.ixlalor.registry.api.InstanceRegisterRepository;
import cloud.ixlalor.spi.Join;

import com.alibaba.fastjson2.JSON;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingFactory;
import com.alibaba.nacos.api.naming.NamingMaintainFactory;
import com.alibaba.nacos.api.naming.NamingMaintainService;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.listener.Event;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.naming.pojo.ServiceInfo;
import com.alibaba.nacos.common.executor.NameThreadFactory;
import com.alibaba.nacos.common.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * 基于Nacos提供服务注册的实现
 */
@lombok.extern.slf4j.Slf4j
@Join
public class NacosRegistryRepository implements InstanceRegisterRepository {

    /**
     * 当前使用的注册中心环境
     */
    private String env;

    private NamingService namingService;

    private NamingMaintainService namingMaintainService;

    @Override
    public void init(IxlalorClientConfigure cfg) {
        Properties prop = cfg.getProps();

        this.env = cfg.getEnv();
        Properties nacosProp = new Properties();
        nacosProp.put("serverAddr", cfg.getServerLists());
        nacosProp.put("namespace", prop.getProperty("namespace", ""));
        nacosProp.put("username", prop.getProperty("username", ""));
        nacosProp.put("password", prop.getProperty("password", ""));
        nacosProp.put("accessKey", prop.getProperty("accessKey", ""));
        nacosProp.put("secretKey", prop.getProperty("secretKey", ""));

        try {
            this.namingService = NamingFactory.createNamingService(nacosProp);
            this.namingMaintainService = NamingMaintainFactory.createMaintainService(nacosProp);
        } catch (NacosException e) {
            throw new IxlalorException(RegistryNacosErrorCodeConstants.NACOS_INIT_ERROR);
        }
    }

    @Override
    public void register(ServiceDefinition serviceDefinition, ServiceInstance serviceInstance) {
        // 需要封装一下 原始的服务实例，然后进行一次存储上的转存
        try {
            Instance instance = new Instance();
            instance.setInstanceId(serviceInstance.getServiceInstanceId());
            instance.setPort(serviceInstance.getPort());
            instance.setIp(serviceInstance.getIp());
            // 将 ServiceInstance 作为 instance的元数据
            instance.setMetadata(Map.of("meta", JSON.toJSONString(serviceInstance)));

            // 注册服务
            namingService.registerInstance(serviceDefinition.getServiceId(), this.env, instance);
            namingMaintainService.updateService(serviceDefinition.getServiceId(), this.env, 0,
                    Map.of("meta", JSON.toJSONString(serviceDefinition))
            );

            log.info("[ixlalor-cloud] 注册服务成功：Definition is {}, Instants {}", serviceDefinition, serviceInstance);
        } catch (NacosException ex) {
            throw new IxlalorException(RegistryNacosErrorCodeConstants.NACOS_REGISTRY_ERROR);
        }
    }

    @Override
    public void deregister(ServiceDefinition serviceDefinition, ServiceInstance serviceInstance) {
        try {
            namingService.deregisterInstance(serviceDefinition.getServiceId(), this.env, serviceInstance.getIp(),
                    serviceInstance.getPort());
        } catch (NacosException e) {
            throw new RuntimeException(e);
        }
    }

    public void closeRepository() {
        if (stp != null) {
            stp.shutdown();
        }
        try {
            namingService.shutDown();
            namingMaintainService.shutDown();
        } catch (NacosException e) {
            log.error("[Ixlalor-Cloud] Nacos Shutdown 时出现异常 ");
        }
    }

    private final List<GatewayServiceListener> listeners = new CopyOnWriteArrayList<>();

    private ScheduledExecutorService stp;

    @Override
    public void subscribeTotalGatewayServices(GatewayServiceListener listener) {
        listeners.add(listener);
        this.doSubscribeTotalGatewayServices();

        // 定时订阅新服务：每个注册中心一个线程，closeRepository 时停止
        if (stp == null || stp.isShutdown()) {
            stp = Executors.newScheduledThreadPool(1,
                    new NameThreadFactory("SubscribeGatewayServiceTP"));
            stp.scheduleWithFixedDelay(() -> {
                try {
                    doSubscribeTotalGatewayServices();
                } catch (RuntimeException e) {
                    // 异常会取消之后的定时任务，记录后等下一轮
                    log.error("[Ixlalor-Cloud] 定时订阅服务时出现异常", e);
                }
            }, 10, 10, TimeUnit.SECONDS);
        }
    }

    private void doSubscribeTotalGatewayServices() {
        try {
            Set<String> subscribeServiceSet = namingService.getSubscribeServices().stream()
                    .map(ServiceInfo::getName)
                    .collect(Collectors.toSet());

            int pageNo = 1;
            int pageSize = 100;
            List<String> serviceList = namingService.getServicesOfServer(pageNo, pageSize, this.env).getData();

            while (CollectionUtils.isNotEmpty(serviceList)) {
                for (String service : serviceList) {
                    if (subscribeServiceSet.contains(service))
                        continue;

                    EventListener eventListener = new NacosGatewayServiceListener();
                    // 第一次主动刷新服务内容
                    eventListener.onEvent(new NamingEvent(service, null));

                    namingService.subscribe(service, this.env, eventListener);

                    log.info("[Ixlalor-Cloud] 订阅了一个服务 ，ServiceName: {} 环境为: {}", service, this.env);
                }

                pageNo++;
                serviceList = namingService.getServicesOfServer(pageNo, pageSize, this.env).getData();
            }

        } catch (NacosException e) {
            throw new IxlalorException(e);
        }
    }

    private final class NacosGatewayServiceListener implements EventListener {

        @Override
        public void onEvent(Event event) {
            if (event instanceof NamingEvent namingEvent) {
                log.info("[Ixlalor-Cloud] 收到注册中心服务变更事件， event: {}", JSON.toJSONString(event));

                String serviceName = namingEvent.getServiceName();
                try {
                    Service service = namingMaintainService.queryService(serviceName, env);
                    String jsonMeta = service.getMetadata().get("meta");
                    ServiceDefinition definition = JSON.parseObject(jsonMeta, ServiceDefinition.class);

                    List<Instance> instances = namingService.getAllInstances(service.getName(), env);

                    Set<ServiceInstance> instanceSet = new HashSet<>();
                    for (Instance instance : instances) {
                        ServiceInstance serviceInstance = JSON.parseObject(instance.getMetadata().get("meta"),
                                ServiceInstance.class);
                        instanceSet.add(serviceInstance);
                    }

                    listeners.forEach(listener -> listener.onChange(definition, instanceSet));
                } catch (NacosException e) {
                    throw new IxlalorException(e);
                }
            }
        }
    }

}
