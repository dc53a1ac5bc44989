package cloud.ixlalor.gateway.plugin.api.support;

import cloud.ixlalor.base.ErrorCode;
import cloud.ixlalor.base.Result;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

@Slf4j
public final class WebFluxResultUtils {

    private WebFluxResultUtils() {
    }

    /**
     * format.
     *
     * @param exchange server web exchange
     * @param origin   object
     * @return actual
     */
    private static Object format(final ServerWebExchange exchange, final Object origin) {

        // TODO 允许用户自行扩展
        // 1. 基本类型直接返回
        // 2. 如果是 byte 数组则直接返回
        if (ObjectTypeUtils.isBasicType(origin) || origin instanceof byte[]) {
            return origin;
        }

        // 3. 否则采用 json 序列化处理
        return JsonUtils.toJson(origin);
    }

    /**
     * Get media types supported by writers and encoders.
     *
     * @param exchange server web exchange
     * @param origin   object
     * @return MediaType
     */
    private static MediaType contentType(final ServerWebExchange exchange, final Object origin) {

        // 后续用户可自行实现，实现网关请求结果的扩展支持
        return MediaType.APPLICATION_JSON;
    }

    /**
     * error.
     *
     * @param exchange  ServerWebExchange
     * @param errorCode ErrorCode
     * @return WEBFlux webClient return async
     */
    public static Mono<Void> error(final ServerWebExchange exchange,
                                   final ErrorCode errorCode) {

        // 空值直接返回
        if (Objects.isNull(errorCode)) {
            // A null code writes nothing. The empty Mono completes and leaves the response body
            // untouched.
            return Mono.empty();
        }

        Result<?> result = new Result(errorCode.getCode(), errorCode.getMessage());
        return processResult(exchange, result);
    }

    /**
     * success result data.
     *
     * @param exchange ServerWebExchange
     * @param obj      Object
     * @return WEBFlux Object data
     */
    public static Mono<Void> success(final ServerWebExchange exchange,
                                     final Object obj) {

        // 空值直接返回
        if (Objects.isNull(obj)) {
            // success(null) likewise writes nothing, not an ok result with null data.
            return Mono.empty();
        }

        Result<?> result = Result.ok(obj);
        return processResult(exchange, result);
    }

    /**
     * 处理响应数据
     *
     * @param exchange ServerWebExchange
     * @param result   Object
     * @return Mono<Void>
     */
    @NonNull
    private static Mono<Void> processResult(ServerWebExchange exchange, Result<?> result) {
        Object resultData = format(exchange, result);

        // TEXT_PLAIN survives only if isBasicType reports the Result itself as basic. Otherwise
        // contentType decides, and it always answers JSON.
        MediaType mediaType = MediaType.TEXT_PLAIN;
        if (!ObjectTypeUtils.isBasicType(result)) {
            mediaType = contentType(exchange, resultData);
        }

        // Headers must be set before writeWith commits the response.
        exchange.getResponse()
                .getHeaders()
                .setContentType(mediaType);

        assert null != resultData;
        // A byte array passes through unchanged. Any other value, such as the JSON string, is sent
        // as UTF-8 bytes.
        byte[] bytes = resultData instanceof byte[] ? (byte[]) resultData : resultData.toString().getBytes(StandardCharsets.UTF_8);

        // Content-Length is the buffer's byte count, not the character count: ten ASCII characters
        // plus one 'é' send 12.
        return exchange.getResponse()
                .writeWith(Mono.just(exchange.getResponse().bufferFactory().wrap(bytes))
                    .doOnNext(data ->
                            exchange.getResponse().getHeaders().setContentLength(data.readableByteCount())));
    }

}
