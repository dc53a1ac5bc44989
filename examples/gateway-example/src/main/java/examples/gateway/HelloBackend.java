/*
 * Exports the greeting service over the dubbo protocol with no Dubbo registry, then tells the
 * gateway about it by writing a service definition and one instance into the gateway's Nacos.
 * start runs three steps in order: export the provider, describe how the gateway should invoke it,
 * then init and register through NacosRegistryRepository. main calls start with default address
 * and port, then parks its thread so the export and registration stay alive.
 */
package examples.gateway;

import cloud.ixlalor.gateway.dto.IxlalorClientConfigure;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;
import cloud.ixlalor.registry.nacos.NacosRegistryRepository;

import java.util.Map;
import java.util.Properties;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;

/**
 * 导出 HelloService（dubbo 协议，不用 Dubbo 的注册中心），并把它的服务定义与实例注册到网关的 Nacos：
 * 网关按 uniqueId hello-service、路径 /hello/say 调用 hello(String, int)
 */
public class HelloBackend implements HelloService {

    @Override
    public String hello(String name, int times) {
        // The greeting is repeated times times: 2 gives it twice, 0 gives an empty string, and a
        // negative count makes String.repeat throw IllegalArgumentException.
        return ("你好，" + name + "！").repeat(times);
    }

    /**
     * @param nacosAddress 网关的 Nacos 地址
     * @param port         Dubbo 端口
     * @param group        Nacos 分组（网关的环境）
     * @return 已注册的 Nacos 注册中心，closeRepository 关闭
     */
    public static NacosRegistryRepository start(String nacosAddress, int port, String group) {
        ServiceConfig<HelloService> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("hello-backend"));
        // With no Dubbo registry, the gateway can only find this provider through the Nacos
        // registration done below.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(HelloService.class);
        service.setRef(new HelloBackend());
        // This version has to equal the invoker's version set below, or the gateway's call will
        // not match this export.
        service.setVersion("1.0.0");
        service.export();

        ServiceInvoker say = new ServiceInvoker();
        say.setInterfaceName(HelloService.class.getName());
        say.setMethodName("hello");
        // The parameter types are type names listed in the order of hello(String, int).
        say.setParameterTypes(new String[]{"java.lang.String", "int"});
        say.setVersion("1.0.0");
        say.setTimeout(3000);
        // The invoker map key "/say" under patternPath "/hello" is what forms the gateway path
        // /hello/say.
        ServiceDefinition definition = ServiceDefinition.builder().uniqueId("hello-service").serviceId("hello-service")
                .protocol("dubbo").patternPath("/hello").invokerMap(Map.of("/say", say)).build();
        ServiceInstance instance = ServiceInstance.builder().serviceInstanceId("127.0.0.1:" + port)
                .ip("127.0.0.1").port(port).registerTime(System.currentTimeMillis()).build();

        IxlalorClientConfigure configure = new IxlalorClientConfigure();
        // The Nacos group is passed as the client's env.
        configure.setEnv(group);
        configure.setServerLists(nacosAddress);
        configure.setProps(new Properties());
        NacosRegistryRepository registry = new NacosRegistryRepository();
        // init must run before register so the repository is connected to the Nacos server list.
        registry.init(configure);
        registry.register(definition, instance);
        return registry;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? args[0] : "127.0.0.1:8848", args.length > 1 ? Integer.parseInt(args[1]) : 20880,
                "DEFAULT_GROUP");
        System.out.println("HelloService 已导出并注册到网关的 Nacos，Ctrl-C 停止");
        // Joining its own thread blocks main until it is interrupted, which keeps the process and
        // its registration running.
        Thread.currentThread().join();
    }
}
