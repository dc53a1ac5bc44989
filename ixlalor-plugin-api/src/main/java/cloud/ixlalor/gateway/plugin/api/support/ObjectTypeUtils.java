package cloud.ixlalor.gateway.plugin.api.support;

/**
 * 对象类型判断
 */
public final class ObjectTypeUtils {

    private ObjectTypeUtils() {
    }

    /**
     * 是否为基本类型（包装类、字符串）
     */
    public static boolean isBasicType(final Object object) {
        return object instanceof Number || object instanceof Boolean || object instanceof Character
                || object instanceof CharSequence;
    }
}
