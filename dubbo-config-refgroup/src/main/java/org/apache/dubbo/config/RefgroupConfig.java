package org.apache.dubbo.config;

import java.util.Arrays;
import java.util.List;

import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.common.utils.StringUtils;
import org.apache.dubbo.config.utils.ReferenceConfigs;
import org.apache.dubbo.rpc.ProxyFactory;

/**
 * 增强的ReferenceConfig，通过组装多个ReferenceConfig，为其生成统一的代理
 */
public class RefgroupConfig<T> extends AbstractConfig{
    private static final long serialVersionUID = -174480755938172952L;

    /**
     * One adaptive factory shared by all groups.
     */
    private static final ProxyFactory proxyFactory = ExtensionLoader.getExtensionLoader(ProxyFactory.class).getAdaptiveExtension();

    /**
     * 逗号分隔的ReferenceConfig的id名称，用于ReferenceConfig组装的依据
     */
    private String reference;

    /**
     * Order matters: the first config supplies the id, interface and version the others are
     * checked against.
     */
    private ReferenceConfigs<T> referenceConfigs;

    /**
     * 多个ReferenceConfig"组装"后的代理类
     */
    private transient volatile T ref;

    /**
     * 服务接口
     */
    private Class<?> interfaceClass;

    private transient volatile boolean destroyed;

    private transient volatile boolean initialized;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public ReferenceConfig<T> getReferenceConfig() {
        // Null when nothing is set or the group is empty; otherwise the first config.
        if(referenceConfigs == null || referenceConfigs.size() == 0)
            return null;

        return referenceConfigs.get(0);
    }

    public void setReferenceConfig(ReferenceConfig<T> referenceConfig) {
        // Replaces the whole group with a one-element group.
        ReferenceConfigs<T> referenceConfigs = new ReferenceConfigs<T>(1);
        referenceConfigs.add(referenceConfig);
        this.referenceConfigs = referenceConfigs;
    }

    public ReferenceConfigs<T> getReferenceConfigs() {
        return referenceConfigs;
    }

    public void setReferenceConfigs(List<? extends ReferenceConfig<T>> referenceConfigs) {
        // Replaces any earlier group; a null list throws from addAll.
        this.referenceConfigs = new ReferenceConfigs<T>(2);
        this.referenceConfigs.addAll(referenceConfigs);
    }

    /**
     * 为所有已组装的ReferenceConfig生成并获取其代理
     */
    public synchronized T get() {
        // After destroy, get always throws, even if a proxy was built before.
        if (destroyed) {
            throw new IllegalStateException("Already destroyed!");
        }
        if (ref == null) {
            init();
        }
        return ref;
    }

    /**
     * 销毁全部ReferenceConfig
     */
    public synchronized void destroy() {
        // Destroys every member config; ref is cleared and get throws from then on.
        if (referenceConfigs != null) {
            for (ReferenceConfig referenceConfig : referenceConfigs) {
                referenceConfig.destroy();
            }
        }
        ref = null;
        destroyed = true;
    }

    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }

    protected List<String> getRefBeanIds() {
        List<String> beanNames = null;
        // Split on commas without trimming: a,b gives a and b, but a, b gives a and " b".
        if(reference != null)
            beanNames = Arrays.asList(reference.split(","));

        return beanNames;
    }

    private void checkInterface() {
        // An empty group throws here, before any check.
        String id = referenceConfigs.get(0).getId();
        String interfaceName = referenceConfigs.get(0).getInterface();

        for (ReferenceConfig refcfg : referenceConfigs) {
            // Every member must name the same interface as the first; the first mismatch throws.
            if(!StringUtils.isEquals(interfaceName, refcfg.getInterface())) {
                String msg = String.format(
                        "conflict interface in bean group! [id=%s, interface=%s], [id=%s, interface=%s]",
                        id,
                        interfaceName,
                        refcfg.getId(),
                        refcfg.getInterface()
                );
                throw new IllegalStateException(msg);
            }
        }

        // The interface class comes from the first config.
        interfaceClass = referenceConfigs.get(0).getInterfaceClass();
    }

    private void checkVersion() {
        String id = referenceConfigs.get(0).getId();
        String version = referenceConfigs.get(0).getVersion();

        for (ReferenceConfig refcfg : referenceConfigs) {
            // Versions must match the first member's exactly; the first mismatch throws.
            if(!StringUtils.isEquals(version, refcfg.getVersion())) {
                String msg = String.format(
                        "conflict version in bean group! [id=%s, version=%s], [id=%s, version=%s]",
                        id,
                        version,
                        refcfg.getId(),
                        refcfg.getVersion()
                );
                throw new IllegalStateException(msg);
            }
        }
    }

    private void init() {
        // Runs once; a failed check leaves initialized false, so the next get checks again.
        if(initialized) return;

        checkInterface();
        checkVersion();
        // Built only after both checks pass.
        ref = createProxy();

        initialized = true;
    }

    private T createProxy() {
        // The group itself is the invoker, so calls through the proxy rotate over its members.
        return proxyFactory.getProxy(referenceConfigs);
    }
 }
