package cloud.ixlalor.base.utils;

import java.util.Map;
import java.util.function.Function;

/**
 * @Description: Map 工具类
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * 先 get 再 computeIfAbsent，避免已有 key 时 ConcurrentHashMap 加锁
     */
    public static <K, V> V computeIfAbsent(Map<K, V> map, K key, Function<? super K, ? extends V> mappingFunction) {
        // A stored null counts as absent, so it falls through to computeIfAbsent, which computes a
        // value.
        V value = map.get(key);
        if (value != null) {
            return value;
        }
        return map.computeIfAbsent(key, mappingFunction);
    }
}
