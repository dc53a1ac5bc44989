package cloud.ixlalor.gateway.plugin.api;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * skip defaults to false, so every plugin runs unless it overrides skip with its own rule-based
 * check.
 */
public interface IxlalorPlugin {

    /**
     * 网关插件处理实际的行为逻辑
     *
     * @param exchange        网关上下文实际的请求信息体
     * @param ixlalorPluginChain 网关插件链
     * @return 插件处理结果
     */
    Mono<Void> process(ServerWebExchange exchange, IxlalorPluginChain ixlalorPluginChain);

    /**
     * 插件的顺序，越小越优先执行
     *
     * @return 执行顺序
     */
    int getOrder();

    /**
     * 用于判断插件是否可以跳过
     * 这样，我们就可以控制，根据 Rule 配置信息，来判断是否执行该插件
     *
     * @param exchange 网关上下文
     * @return true-跳过，反之需要执行当前插件
     */
    default boolean skip(ServerWebExchange exchange) {

        // 返回false，这样默认情况，插件可以继续执行插件逻辑
        return false;
    }

}
