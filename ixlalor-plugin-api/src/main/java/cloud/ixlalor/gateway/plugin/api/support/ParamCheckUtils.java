package cloud.ixlalor.gateway.plugin.api.support;

import cloud.ixlalor.base.GlobalErrorCodeConstants;
import cloud.ixlalor.base.IxlalorException;

public class ParamCheckUtils {
    /**
     * 判断请求体参数是否为空
     */
    public static boolean bodyIsEmpty(final String body) {
        // The literal text "null" also counts as an empty body.
        return null == body || "".equals(body) || "null".equals(body);
    }

    /**
     * 校验参数长度是否不小于类型长度
     *
     * @param argsLength  参数长度
     * @param typesLength 类型长度
     */
    public static void checkParamsLength(Integer argsLength, Integer typesLength) {
        // Unboxing means a null argument throws NullPointerException. Surplus args pass.
        if (argsLength < typesLength) {
            throw new IxlalorException(GlobalErrorCodeConstants.PARAM_INVALID);
        }
    }
}
