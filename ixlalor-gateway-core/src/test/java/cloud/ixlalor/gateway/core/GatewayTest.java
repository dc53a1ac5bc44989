package cloud.ixlalor.gateway.core;

import cloud.ixlalor.gateway.dto.IxlalorClientConfigure;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;
import cloud.ixlalor.registry.nacos.NacosRegistryRepository;

import com.alibaba.nacos.api.NacosFactory;
import examples.gateway.HelloBackend;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.mock.env.MockEnvironment;

import stubs.nacos.NacosServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 网关在 Nacos 替身上启动：自注册与订阅、规则下发、插件链的错误应答
 */
@Timeout(60)
class GatewayTest {

    static final String GROUP = "DEFAULT_GROUP";
    static final String RULE_DATA_ID = "ixlalor-gateway-rule.json";
    static final String RULES = "{\"rules\":[{\"id\":\"r1\",\"serviceId\":\"demo\",\"paths\":[\"/demo/hello\"],"
            + "\"prefix\":\"/demo\"},{\"id\":\"r2\",\"serviceId\":\"hello-service\",\"paths\":[\"/hello/say\"]}]}";

    static NacosServer nacos;
    static ConfigService configService;
    static NacosRegistryRepository backendRegistry;
    static NacosRegistryRepository helloRegistry;
    static ConfigurableApplicationContext gateway;
    static int gatewayPort;

    @BeforeAll
    static void start() throws Exception {
        nacos = NacosServer.start(0);
        String address = "127.0.0.1:" + nacos.getPort();
        configService = NacosFactory.createConfigService(address);

        // 网关启动前注册的第二个服务 demo
        backendRegistry = new NacosRegistryRepository();
        IxlalorClientConfigure cfg = new IxlalorClientConfigure();
        cfg.setEnv(GROUP);
        cfg.setServerLists(address);
        cfg.setProps(new Properties());
        backendRegistry.init(cfg);
        ServiceInvoker hello = new ServiceInvoker();
        hello.setMethodName("hello");
        backendRegistry.register(ServiceDefinition.builder().uniqueId("demo").serviceId("demo").protocol("dubbo")
                        .patternPath("/demo").invokerMap(Map.of("/hello", hello, "/world", hello)).build(),
                ServiceInstance.builder().serviceInstanceId("127.0.0.1:1").ip("127.0.0.1").port(1).build());

        // 示例中的 Dubbo 服务 HelloService
        helloRegistry = HelloBackend.start(address, freePort(), GROUP);

        gatewayPort = freePort();
        gateway = new SpringApplicationBuilder(GatewayApplication.class)
                .run("--server.port=" + gatewayPort, "--ixlalor.common.nacos.address=" + address);
    }

    @AfterAll
    static void stop() throws Exception {
        gateway.close();
        backendRegistry.closeRepository();
        helloRegistry.closeRepository();
        configService.shutDown();
        nacos.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(100);
        }
    }

    static DefinitionDynamicManager manager() {
        return gateway.getBean(DefinitionDynamicManager.class);
    }

    static String call(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + gatewayPort + path));
    }

    static NacosRegistryRepository repository(int port) {
        NacosRegistryRepository repository = new NacosRegistryRepository();
        IxlalorClientConfigure cfg = new IxlalorClientConfigure();
        cfg.setEnv(GROUP);
        cfg.setServerLists("127.0.0.1:" + port);
        cfg.setProps(new Properties());
        repository.init(cfg);
        return repository;
    }

    /**
     * 以给定配置运行 GatewayInitializer，返回它注册并订阅回来的网关实例的端口
     */
    static int runInitializer(String name, MockEnvironment environment) throws Exception {
        NacosRegistryRepository registry = new NacosRegistryRepository();
        DefinitionDynamicManager definitions = new DefinitionDynamicManager();
        GatewayInitializer initializer = new GatewayInitializer(registry, definitions);
        initializer.setEnvironment(environment.withProperty("spring.application.name", name)
                .withProperty("ixlalor.common.nacos.address", "127.0.0.1:" + nacos.getPort())
                .withProperty("ixlalor.common.nacos.group", GROUP));
        initializer.run();
        try {
            return definitions.acquireServiceInstanceWithUniqueId(name).iterator().next().getPort();
        } finally {
            registry.closeRepository();
        }
    }

    @Test
    void registersItselfAndSubscribesToServices() {
        // 网关自身的实例经替身回到了 DefinitionDynamicManager
        ServiceInstance self = manager().acquireServiceInstanceWithUniqueId("ixlalor-gateway").iterator().next();
        assertEquals(gatewayPort, self.getPort());
        assertEquals("/demo", manager().acquireServiceDefinition("demo").getPatternPath());
        assertEquals(1, manager().acquireServiceInstanceWithUniqueId("demo").iterator().next().getPort());
    }

    @Test
    void startsWithoutNacosCredentials() throws Exception {
        // 不用鉴权：未配置 namespace、username、password
        assertEquals(4321, runInitializer("gateway-b",
                new MockEnvironment().withProperty("server.port", "4321").withProperty("local.server.port", "4321")));
    }

    @Test
    void registersTheServerPortWhenServerPortIsNotSet() throws Exception {
        // 未配置 server.port：服务器在默认端口 8080 启动，Spring 把它放在 local.server.port
        assertEquals(8080, runInitializer("gateway-c", new MockEnvironment().withProperty("local.server.port", "8080")
                .withProperty("ixlalor.common.nacos.namespace", "").withProperty("ixlalor.common.nacos.username", "")
                .withProperty("ixlalor.common.nacos.password", "")));
    }

    @Test
    void subscribesNewServicesAfterARegistryError() throws Exception {
        // 定时订阅的一轮遇到注册中心不可用，之后注册的服务仍被订阅
        int port = freePort();
        NacosServer registry = NacosServer.start(port);
        NacosRegistryRepository gatewayRegistry = repository(port);
        Set<String> subscribed = ConcurrentHashMap.newKeySet();
        gatewayRegistry.subscribeTotalGatewayServices((definition, instances) ->
                subscribed.add(definition.getServiceId()));
        registry.stop();
        Thread.sleep(12000);
        registry = NacosServer.start(port);
        NacosRegistryRepository laterRegistry = repository(port);
        try {
            laterRegistry.register(ServiceDefinition.builder().uniqueId("later").serviceId("later").build(),
                    ServiceInstance.builder().serviceInstanceId("127.0.0.1:2").ip("127.0.0.1").port(2).build());
            await(() -> subscribed.contains("later"));
        } finally {
            gatewayRegistry.closeRepository();
            laterRegistry.closeRepository();
            registry.stop();
        }
    }

    @Test
    void publishedRulesReachTheManager() throws Exception {
        publishRules();
        assertEquals("r1", manager().acquireRulesWithServiceId("demo").get(0).getId());
    }

    static void publishRules() throws Exception {
        configService.publishConfig(RULE_DATA_ID, GROUP, RULES);
        await(() -> manager().acquireRuleWithPath("hello-service./hello/say") != null);
    }

    @Test
    void routedCallAnswersTheServiceResult() throws Exception {
        publishRules();
        HttpRequest.Builder say = request("/hello/say").header("uniqueId", "hello-service");
        assertEquals("{\"code\":0,\"data\":\"你好，Tom！你好，Tom！\",\"message\":\"ok\"}",
                call(say.POST(HttpRequest.BodyPublishers.ofString("[\"Tom\",2]"))));
        // 参数个数少于参数类型
        assertTrue(call(say.POST(HttpRequest.BodyPublishers.ofString("[\"Tom\"]"))).contains("\"code\":5000006"));
    }

    @Test
    void chainAnswersErrors() throws Exception {
        assertEquals("{\"code\":5000003,\"message\":\"请求中必须包含 unique Id\"}", call(request("/demo/hello")));
        assertTrue(call(request("/nowhere").header("uniqueId", "nobody")).contains("\"code\":5000005"));
        assertTrue(call(request("/demo/nothing").header("uniqueId", "demo")).contains("\"code\":5000000"));
    }
}
