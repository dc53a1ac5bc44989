package cloud.ixlalor.gateway.core;

import cloud.ixlalor.gateway.dto.Rule;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;
import cloud.ixlalor.gateway.plugin.global.DefaultGatewayContextBuilder;

import com.alibaba.fastjson2.JSON;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * DefaultGatewayContextBuilder 查找规则：先精确路径，再前缀
 */
class ContextBuilderTest {

    @Test
    void exactPathBeforePrefix() {
        DefinitionDynamicManager manager = new DefinitionDynamicManager();
        ServiceInvoker invoker = new ServiceInvoker();
        manager.putServiceDefinition("demo", ServiceDefinition.builder().uniqueId("demo").serviceId("demo")
                .patternPath("/demo").invokerMap(Map.of("/hello", invoker, "/world", invoker)).build());
        manager.onRulesChange(JSON.parseArray("[{\"id\":\"exact\",\"serviceId\":\"demo\",\"paths\":[\"/demo/hello\"],"
                + "\"prefix\":\"/demo/hel\"},{\"id\":\"prefix\",\"serviceId\":\"demo\",\"paths\":[],\"prefix\":\"/demo\"}]", Rule.class));
        DefaultGatewayContextBuilder builder = new DefaultGatewayContextBuilder(manager);

        assertEquals("exact", builder.build(exchange("/demo/hello")).getRule().getId());
        assertEquals("prefix", builder.build(exchange("/demo/world")).getRule().getId());
    }

    private static MockServerWebExchange exchange(String path) {
        return MockServerWebExchange.from(MockServerHttpRequest.get(path).header("uniqueId", "demo"));
    }
}
