package cloud.ixlalor.gateway.plugin.base;

import cloud.ixlalor.gateway.plugin.api.IxlalorPlugin;
import cloud.ixlalor.gateway.plugin.api.IxlalorPluginChain;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 插件基类，process 交给子类的 doExecute 处理
 */
public abstract class AbstractIxlalorPlugin implements IxlalorPlugin {

    @Override
    public Mono<Void> process(ServerWebExchange exchange, IxlalorPluginChain ixlalorPluginChain) {
        return doExecute(exchange, ixlalorPluginChain);
    }

    /**
     * 插件的处理逻辑
     *
     * @param exchange 网关上下文
     * @param chain    插件链
     * @return 处理结果
     */
    protected abstract Mono<Void> doExecute(ServerWebExchange exchange, IxlalorPluginChain chain);
}
