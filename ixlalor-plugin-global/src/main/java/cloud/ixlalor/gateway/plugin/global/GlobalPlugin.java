package cloud.ixlalor.gateway.plugin.global;

import cloud.ixlalor.gateway.plugin.api.IxlalorPluginChain;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContext;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContextBuilder;
import cloud.ixlalor.gateway.plugin.base.AbstractIxlalorPlugin;

import java.util.Objects;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GlobalPlugin extends AbstractIxlalorPlugin {

    private final GatewayContextBuilder builder;

    public GlobalPlugin(GatewayContextBuilder builder) {
        this.builder = builder;
    }

    @Override
    public int getOrder() {
        return -1;
    }

    @Override
    protected Mono<Void> doExecute(final ServerWebExchange exchange, final IxlalorPluginChain chain) {
        final GatewayContext context = builder.build(exchange);
        // On a null context nothing is stored and the chain still runs, so later plugins must cope
        // with no "context" attribute.
        if (Objects.isNull(context)) {
            return chain.execute(exchange);
        }
        // Later plugins find the built context under the attribute key "context".
        exchange.getAttributes().put("context", context);
        return chain.execute(exchange);
    }
}
