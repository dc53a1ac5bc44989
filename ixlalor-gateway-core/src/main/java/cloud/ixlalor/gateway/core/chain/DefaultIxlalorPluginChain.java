package cloud.ixlalor.gateway.core.chain;

import cloud.ixlalor.gateway.plugin.api.IxlalorPlugin;
import cloud.ixlalor.gateway.plugin.api.IxlalorPluginChain;

import java.util.List;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 这个类就是一个简单的插件链，用于管理和执行一组 IxlalorPlugin 实例。
 * 它允许按顺序执行插件，并处理一些基本的插件逻辑。
 */
public class DefaultIxlalorPluginChain implements IxlalorPluginChain {
    /**
     * index is never reset, so a chain instance walks its plugins only once and each exchange
     * needs a new chain.
     */
    private int index;

    private final List<IxlalorPlugin> plugins;

    public DefaultIxlalorPluginChain(List<IxlalorPlugin> plugins) {
        this.plugins = plugins;
    }

    @Override
    public Mono<Void> execute(ServerWebExchange exchange) {
       // defer reads index when the Mono is subscribed, not when execute is called.
       return Mono.defer(() -> {
            if (index < plugins.size()) {
                IxlalorPlugin ixlalorPlugin = plugins.get(index++);
                // 检查插件是否应该跳过执行。
                // 如果插件的逻辑判断应该跳过，就递归地进行下一个插件的执行，直到找到一个应该执行的插件。
                if (ixlalorPlugin.skip(exchange)) {
                    return execute(exchange);
                } else {
                    // 执行当前插件的处理逻辑，传递当前的交换对象和责任链实例给插件。
                    // 插件处理逻辑会在交换对象上进行相应的操作，并可能触发后续的插件执行。
                    return ixlalorPlugin.process(exchange, this);
                }
            }
            // 如果没有更多的插件可以执行，就返回一个空的 Mono 对象。
            return Mono.empty();
        });
    }

}
