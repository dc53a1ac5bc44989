package cloud.ixlalor.gateway.plugin.api.context;

import org.springframework.web.server.ServerWebExchange;

/**
 * 网关上下文构建者
 *
 */
public interface GatewayContextBuilder {

    /**
     * 构建网关上下文
     *
     * @param exchange Server 请求上下文
     * @return 网关上下文
     */
    GatewayContext build(ServerWebExchange exchange);

}
