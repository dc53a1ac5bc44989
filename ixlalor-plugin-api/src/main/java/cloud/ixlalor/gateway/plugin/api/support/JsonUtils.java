package cloud.ixlalor.gateway.plugin.api.support;

import com.alibaba.fastjson2.JSON;

/**
 * JSON 工具类
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    public static String toJson(final Object object) {
        return JSON.toJSONString(object);
    }
}
