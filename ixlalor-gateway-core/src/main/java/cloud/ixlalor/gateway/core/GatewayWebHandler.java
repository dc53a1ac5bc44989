package cloud.ixlalor.gateway.core;

import cloud.ixlalor.gateway.core.chain.DefaultIxlalorPluginChain;
import cloud.ixlalor.gateway.plugin.api.IxlalorPlugin;

import java.util.Comparator;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebHandler;

import reactor.core.publisher.Mono;

/**
 * GatewayWebHandler 网关的核心逻辑
 * 基于 Spring WebFlux，按顺序通过插件链处理每个请求
 */
@Component(value = "engineHandler")
@Slf4j
public final class GatewayWebHandler implements WebHandler {
    /**
     * Sorted once at construction and shared by every request; Stream.toList makes it
     * unmodifiable, so plugins cannot be added or reordered afterwards.
     */
    private final List<IxlalorPlugin> plugins;

    /**
     * Stream sorting is stable, so plugins with equal order keep the order in which they were
     * injected.
     */
    public GatewayWebHandler(List<IxlalorPlugin> plugins) {
        // 按 order 升序对插件进行排序，order 小的优先执行
        this.plugins = plugins.stream().sorted(Comparator.comparingInt(IxlalorPlugin::getOrder)).toList();
    }

    /**
     * 处理请求并将其传递给插件链
     *
     * @param exchange 当前服务器交流
     * @return {@code Mono<Void>} 表示请求处理结束的完成句柄
     */

    @Override
    @NonNull
    public Mono<Void> handle(@NonNull ServerWebExchange exchange) {
        log.info("[Ixlalor-Gateway] 网关接收到请求请求：{}", exchange.getRequest().getPath());

        // A new chain is built for each request over the same shared plugin list.
        return new DefaultIxlalorPluginChain(plugins).execute(exchange);
    }
}
