package cloud.ixlalor.gateway.plugin.response;

import cloud.ixlalor.base.ErrorCode;
import cloud.ixlalor.gateway.plugin.api.GatewayPluginErrorCodeConstants;
import cloud.ixlalor.gateway.plugin.api.IxlalorPlugin;
import cloud.ixlalor.gateway.plugin.api.IxlalorPluginChain;
import cloud.ixlalor.gateway.plugin.api.support.WebFluxResultUtils;

import com.alibaba.fastjson2.JSON;

import java.util.Objects;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 结果转换
 */
public class ResponsePlugin implements IxlalorPlugin {

    @Override
    public int getOrder() {
        return 100;
    }

    @Override
    public Mono<Void> process(ServerWebExchange exchange, IxlalorPluginChain chain) {
        // defer makes processResponse read the exchange attributes only after the downstream chain
        // completes; called directly, it would run at assembly time, before the chain had set
        // err_flag or rpc_result.
        return chain.execute(exchange)
                .then(Mono.defer(() -> processResponse(exchange)));
    }

    private Mono<Void> processResponse(ServerWebExchange exchange) {
        Object errFlag = exchange.getAttribute("err_flag");
        // An error flag wins even when rpc_result is also set.
        if (Objects.nonNull(errFlag)) {
            return handleErrorResponse(exchange, errFlag);
        }

        Object result = exchange.getAttribute("rpc_result");
        if (Objects.isNull(result)) {
            return WebFluxResultUtils.error(exchange, GatewayPluginErrorCodeConstants.RESPONSE_EXTRACT_ERROR);
        }

        return handleSuccessResponse(exchange, result);
    }

    private Mono<Void> handleErrorResponse(ServerWebExchange exchange, Object errFlag) {
        // The flag is turned into a string and parsed as JSON into an ErrorCode.
        ErrorCode errorCode = JSON.parseObject(String.valueOf(errFlag), ErrorCode.class);
        Mono<Void> responseMono = WebFluxResultUtils.error(exchange, errorCode);
        exchange.getAttributes().put("RESPONSE_MONO", responseMono);
        return responseMono;
    }

    private Mono<Void> handleSuccessResponse(ServerWebExchange exchange, Object result) {
        Mono<Void> responseMono = WebFluxResultUtils.success(exchange, result);
        exchange.getAttributes().put("RESPONSE_MONO", responseMono);
        return responseMono;
    }
}
