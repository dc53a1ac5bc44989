package cloud.ixlalor.gateway.plugin.dubbo;

import cloud.ixlalor.base.ErrorCode;
import cloud.ixlalor.base.GlobalErrorCodeConstants;
import cloud.ixlalor.base.IxlalorException;
import cloud.ixlalor.gateway.dto.IDefinitionDynamicManager;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;
import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;
import cloud.ixlalor.gateway.plugin.api.GatewayPluginErrorCodeConstants;
import cloud.ixlalor.gateway.plugin.api.IxlalorPluginChain;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContext;
import cloud.ixlalor.gateway.plugin.api.support.ParamCheckUtils;
import cloud.ixlalor.gateway.plugin.base.AbstractIxlalorPlugin;
import cloud.ixlalor.gateway.plugin.base.ErrorHandler;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import lombok.extern.slf4j.Slf4j;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.rpc.service.GenericService;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

/**
 * Dubbo 插件：按网关上下文中的 ServiceInvoker，以请求体为参数，通过 GenericService 泛化调用服务的一个实例，
 * 结果放入 rpc_result，由 ResponsePlugin 返回
 */
@Slf4j
public class DubboPlugin extends AbstractIxlalorPlugin {

    private static final ApplicationConfig APPLICATION = new ApplicationConfig("ixlalor-gateway");

    private final IDefinitionDynamicManager definitionDynamicManager;

    /**
     * dubbo://ip:port/接口:版本 -> GenericService
     */
    private final Map<String, GenericService> genericServices = new ConcurrentHashMap<>();

    public DubboPlugin(IDefinitionDynamicManager definitionDynamicManager) {
        this.definitionDynamicManager = definitionDynamicManager;
    }

    @Override
    public int getOrder() {
        return 50;
    }

    /**
     * 没有网关上下文（已记录错误）或不是 dubbo 服务时跳过
     */
    @Override
    public boolean skip(ServerWebExchange exchange) {
        GatewayContext context = exchange.getAttribute("context");
        return Objects.isNull(context) || !"dubbo".equals(context.getProtocol());
    }

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final IxlalorPluginChain chain) {
        return DataBufferUtils.join(exchange.getRequest().getBody())
                .map(buffer -> {
                    String body = buffer.toString(StandardCharsets.UTF_8);
                    DataBufferUtils.release(buffer);
                    return body;
                })
                .defaultIfEmpty("")
                .flatMap(body -> invoke(exchange, body))
                .then(chain.execute(exchange));
    }

    private Mono<Void> invoke(ServerWebExchange exchange, String body) {
        GatewayContext context = exchange.getAttribute("context");
        ServiceInvoker invoker = context.getInvoker();
        Object[] args;
        try {
            // 请求体为参数数组
            args = ParamCheckUtils.bodyIsEmpty(body) ? new Object[0] : JSON.parseArray(body).toArray();
            ParamCheckUtils.checkParamsLength(args.length, invoker.getParameterTypes().length);
        } catch (IxlalorException | JSONException e) {
            ErrorHandler.handlerError(exchange, GatewayPluginErrorCodeConstants.PARAM_NOT_MATCH);
            return Mono.empty();
        }

        return Mono.fromCallable(() -> genericService(exchange, invoker))
                .onErrorResume(e -> fail(exchange, GatewayPluginErrorCodeConstants.ACQUIRE_GENERIC_SERVICE_ERROR, e))
                .flatMap(service -> Mono.fromCallable(() ->
                                service.$invoke(invoker.getMethodName(), invoker.getParameterTypes(), args))
                        .onErrorResume(e -> fail(exchange, GlobalErrorCodeConstants.INTERNAL_SERVER_ERROR, e)))
                .subscribeOn(Schedulers.boundedElastic())
                .doOnNext(result -> exchange.getAttributes().put("rpc_result", result))
                .then();
    }

    /**
     * 随机选取服务的一个实例，取得（或创建）直连该实例的 GenericService
     */
    private GenericService genericService(ServerWebExchange exchange, ServiceInvoker invoker) {
        ServerHttpRequest request = exchange.getRequest();
        ServiceDefinition definition = Optional
                .ofNullable(definitionDynamicManager.acquireServiceDefinition(request.getHeaders().getFirst("uniqueId")))
                .orElseGet(() -> definitionDynamicManager.acquireServiceDefinitionWithPath(request.getURI().getPath()));
        List<ServiceInstance> instances = new ArrayList<>(Optional.ofNullable(
                definitionDynamicManager.acquireServiceInstanceWithUniqueId(definition.getUniqueId())).orElse(Set.of()));
        if (instances.isEmpty()) {
            throw new IllegalStateException("服务没有可用实例: " + definition.getUniqueId());
        }
        ServiceInstance instance = instances.get(ThreadLocalRandom.current().nextInt(instances.size()));

        String url = "dubbo://" + instance.getIp() + ":" + instance.getPort() + "/" + invoker.getInterfaceName();
        return genericServices.computeIfAbsent(url + ":" + invoker.getVersion(), key -> {
            ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
            reference.setApplication(APPLICATION);
            reference.setInterface(invoker.getInterfaceName());
            reference.setGeneric("true");
            reference.setUrl(url);
            reference.setVersion(invoker.getVersion());
            reference.setTimeout(invoker.getTimeout());
            return reference.get();
        });
    }

    private <T> Mono<T> fail(ServerWebExchange exchange, ErrorCode errorCode, Throwable e) {
        log.error("[Ixlalor-Gateway] Dubbo 调用失败：{}", errorCode.getMessage(), e);
        ErrorHandler.handlerError(exchange, errorCode);
        return Mono.empty();
    }
}
