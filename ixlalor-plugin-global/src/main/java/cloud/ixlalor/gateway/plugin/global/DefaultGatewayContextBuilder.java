package cloud.ixlalor.gateway.plugin.global;

import cloud.ixlalor.gateway.dto.IDefinitionDynamicManager;
import cloud.ixlalor.gateway.dto.Rule;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;
import cloud.ixlalor.gateway.plugin.api.GatewayPluginErrorCodeConstants;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContext;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContextBuilder;
import cloud.ixlalor.gateway.plugin.base.ErrorHandler;

import cn.hutool.core.util.StrUtil;

import java.util.Objects;
import java.util.Optional;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

public class DefaultGatewayContextBuilder implements GatewayContextBuilder {

    private final IDefinitionDynamicManager definitionDynamicManager;

    public DefaultGatewayContextBuilder(IDefinitionDynamicManager definitionDynamicManager) {
        this.definitionDynamicManager = definitionDynamicManager;
    }

    @Override
    public GatewayContext build(ServerWebExchange exchange) {
        final ServerHttpRequest request = exchange.getRequest();
        final String path = request.getURI().getPath();

        //Step1: First check the definition of the service and rule
        String uniqueId = request.getHeaders().getFirst("uniqueId");
        if (StrUtil.isBlank(uniqueId)) {
            ErrorHandler.handlerError(exchange, GatewayPluginErrorCodeConstants.UNIQUE_ID_MUST_NOT_NULL);
            return null;
        }
        ServiceDefinition serviceDefinition = definitionDynamicManager.acquireServiceDefinition(uniqueId);
        if (Objects.isNull(serviceDefinition)) {
            serviceDefinition = definitionDynamicManager.acquireServiceDefinitionWithPath(path);
            if (Objects.isNull(serviceDefinition)){
                ErrorHandler.handlerError(exchange, GatewayPluginErrorCodeConstants.UNIQUE_INVALID);
            return null;
            }
        }
        final Optional<Rule> optRule = acquireRule(path, serviceDefinition.getServiceId());
        final String invokerPath = StrUtil.removePrefix(path, serviceDefinition.getPatternPath());
        final ServiceInvoker serviceInvoker = serviceDefinition.getInvokerMap().get(invokerPath);
        if (optRule.isEmpty() || Objects.isNull(serviceInvoker)) {
            ErrorHandler.handlerError(exchange, GatewayPluginErrorCodeConstants.PATH_NO_MATCHED);
            return null;
        }
        return GatewayContext.builder()
                .rule(optRule.get())
                .protocol(serviceDefinition.getProtocol())
                .currentRetryTimes(0)
                .invoker(serviceInvoker).build();
    }

    private Optional<Rule> acquireRule(String path, String serviceId) {
        // One-to-one match
        final String key = serviceId + "." + path;
        final Rule rule = definitionDynamicManager.acquireRuleWithPath(key);
        if (Objects.nonNull(rule)) {
            return Optional.of(rule);
        }
        // non one-on-one matching
        return definitionDynamicManager.acquireRulesWithServiceId(serviceId).stream()
                .filter(r -> path.startsWith(r.getPrefix())).findAny();
    }
}
