package cloud.ixlalor.gateway.plugin.api;

import cloud.ixlalor.base.ErrorCode;

/**
 * Interface fields are implicitly public static final. The underscores only group digits, so
 * 5_00_0000 is 5000000, and these codes run consecutively up to 5000006.
 */
public interface GatewayPluginErrorCodeConstants {

    /**
     * 未找到请求路径
     */
    ErrorCode PATH_NO_MATCHED = new ErrorCode(5_00_0000, "哥们，你瞎写什么路径呢？404啦！");

    /**
     * 获取网关上下文错误
     */
    ErrorCode ACQUIRE_CONTEXT_ERROR = new ErrorCode(5_00_0001, "获取网关上下文失败");

    /**
     * 获取 GenericService 失败
     */
    ErrorCode ACQUIRE_GENERIC_SERVICE_ERROR = new ErrorCode(5_00_0002, "获取 GenericService 失败");

    /**
     * 请求中必须包含 unique Id
     */
    ErrorCode UNIQUE_ID_MUST_NOT_NULL = new ErrorCode(5_00_0003, "请求中必须包含 unique Id");

    /**
     * 响应提取失败
     */
    ErrorCode RESPONSE_EXTRACT_ERROR = new ErrorCode(5_00_0004, "响应提取失败");

    /**
     * unique Id 无效
     */
    ErrorCode UNIQUE_INVALID = new ErrorCode(5_00_0005, "unique Id 无效");

    /**
     * 请求参数不匹配
     */
    ErrorCode PARAM_NOT_MATCH = new ErrorCode(5_00_0006, "请求参数不匹配，多看看 API 文档谢谢");


}
