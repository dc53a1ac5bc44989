package cloud.ixlalor.gateway.plugin.api;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关的插件链
 *
 */
public interface IxlalorPluginChain {

    /**
     * 执行对应的插件
     *
     * @param exchange 网关上下文
     */
    Mono<Void> execute(ServerWebExchange exchange);

}
