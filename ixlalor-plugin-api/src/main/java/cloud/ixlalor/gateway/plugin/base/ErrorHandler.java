package cloud.ixlalor.gateway.plugin.base;

import cloud.ixlalor.base.ErrorCode;

import com.alibaba.fastjson2.JSON;

import org.springframework.web.server.ServerWebExchange;

/**
 * 插件错误处理：把错误码以 JSON 记录在请求的 err_flag 属性上，由 ResponsePlugin 统一返回
 */
public final class ErrorHandler {

    private ErrorHandler() {
    }

    public static void handlerError(ServerWebExchange exchange, ErrorCode errorCode) {
        exchange.getAttributes().put("err_flag", JSON.toJSONString(errorCode));
    }
}
