package cloud.ixlalor.spi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPI 扩展加载器：从 META-INF/ixlalor/{接口全名} 文件中读取 "名称=实现类全名"，按名称返回实现类的单例
 *
 * @param <T> 标记了 {@link SPI} 的接口
 */
public final class ExtensionLoader<T> {

    private static final String DIRECTORY = "META-INF/ixlalor/";

    /**
     * There is one loader per SPI interface, shared across the JVM, and each loader caches its own
     * instances in joins.
     */
    private static final Map<Class<?>, ExtensionLoader<?>> LOADERS = new ConcurrentHashMap<>();

    private final Class<T> type;

    /**
     * Maps a name to its instance, filled lazily so a class is loaded only when its name is first
     * requested.
     */
    private final Map<String, T> joins = new ConcurrentHashMap<>();

    private ExtensionLoader(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionLoader<T> getExtensionLoader(Class<T> type) {
        if (!type.isInterface() || !type.isAnnotationPresent(SPI.class)) {
            throw new IllegalArgumentException(type + " 不是标记了 @SPI 的接口");
        }
        // computeIfAbsent keeps a single loader per type even when the first calls run
        // concurrently.
        return (ExtensionLoader<T>) LOADERS.computeIfAbsent(type, ExtensionLoader::new);
    }

    /**
     * 按名称获取实现类的单例
     *
     * @param name 描述文件中的名称，如 nacos
     * @return 实现类实例
     */
    public T getJoin(String name) {
        // If createJoin throws, nothing is cached for the name, so a later call tries again.
        return joins.computeIfAbsent(name, this::createJoin);
    }

    private T createJoin(String name) {
        // The descriptor files are read again for each new name, because the name-to-class table
        // is not kept.
        String className = loadClassNames().get(name);
        if (className == null) {
            throw new IllegalArgumentException("找不到 " + type.getName() + " 的实现: " + name);
        }
        try {
            Class<?> clazz = Class.forName(className, true, classLoader());
            // The class must implement the interface and carry @Join, and it then needs an
            // accessible no-arg constructor.
            if (!type.isAssignableFrom(clazz) || !clazz.isAnnotationPresent(Join.class)) {
                throw new IllegalStateException(className + " 不是标记了 @Join 的 " + type.getName() + " 实现");
            }
            return type.cast(clazz.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建 " + className, e);
        }
    }

    private Map<String, String> loadClassNames() {
        Map<String, String> classNames = new ConcurrentHashMap<>();
        try {
            Enumeration<URL> urls = classLoader().getResources(DIRECTORY + type.getName());
            while (urls.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int eq = line.indexOf('=');
                        // Lines starting with # and lines with no key before '=' are skipped.
                        if (!line.startsWith("#") && eq > 0) {
                            // The first entry for a name wins across all files in resource order,
                            // so a later "nacos=..." is ignored.
                            classNames.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("读取 " + DIRECTORY + type.getName() + " 失败", e);
        }
        return classNames;
    }

    private ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to the interface's own loader when the thread has no context loader.
        return loader != null ? loader : type.getClassLoader();
    }
}
