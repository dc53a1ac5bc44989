package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.config.ConsumerConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRESTfulProtocol;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRequestItf;
import org.apache.dubbo.rpc.Protocol;

/**
 * Restful分发服务<br>
 *
 */
public class RESTfulDispatcher {
    /**
     * Holds the cache of the most recently constructed dispatcher. It is null until one is built,
     * and a later dispatcher replaces it.
     */
    private static ConsumerReferenceCache globalConsumerRefCache;
    
    private final ConsumerReferenceCache consumerRefCache;

    private SubscribeProviderListener subscribeProviderListener;
    
    private RefreshConsumerWorker refreshConsumerWorker;
    
    public RESTfulDispatcher(RegistryConfig registryCfg, ConsumerConfig consumerCfg) {
        ExtensionLoader<Protocol> extLoader = ExtensionLoader.getExtensionLoader(Protocol.class);
        // This must happen before the cache builds any reference, so that "restful" references are
        // served by GeneralRESTfulProtocol.
        extLoader.replaceExtension("restful", GeneralRESTfulProtocol.class);
        
        NodifyPipeline nodifyPipeline = new NodifyPipeline();
        // The listener subscribes as soon as it is constructed. It feeds the same pipeline that
        // the worker below reads to refresh this cache.
        subscribeProviderListener = new SubscribeProviderListener(registryCfg, nodifyPipeline);
        consumerRefCache = new ConsumerReferenceCache(registryCfg, consumerCfg);
        globalConsumerRefCache = consumerRefCache;
        refreshConsumerWorker = new RefreshConsumerWorker(nodifyPipeline, consumerRefCache);
        Bus bus = BusFactory.getDefaultBus();
        // CXF's async HTTP conduit is switched off both on the default bus and through the system
        // property, so requests go through the synchronous conduit.
        bus.setProperty("use.async.http.conduit", Boolean.FALSE);
        System.setProperty("org.apache.cxf.transport.http.async.usePolicy", "NEVER");
    }
    
    public RESTfulDispatcher(RegistryConfig registryCfg) {
        this(registryCfg, null);
    }
    
    /**
     * 异步调用接口<br>
     * 
     */
    public void doAsyncDispatcher(RequestBean reqBean) {
        GeneralRequestItf consumerRef =
                consumerRefCache.getConsumerReference(reqBean.getServiceName(), reqBean.getServiceVersion());
        consumerRef.asyncRequest(reqBean);
    }
    
    /**
     * 停止服务提供者订阅
     */
    public void stop() {
        // Subscription stops first, then the worker, then the cached references are destroyed.
        // This way, no change notification reaches parts that are already torn down.
        if (subscribeProviderListener != null) {
            subscribeProviderListener.stop();
        }
        
        if (refreshConsumerWorker != null) {
            refreshConsumerWorker.stop();
        }
        
        if (consumerRefCache != null) {
            consumerRefCache.destory();
        }
    }
    
    public static ConsumerReferenceCache getConsumerReferenceCache() {
        return globalConsumerRefCache;
    }
    
    protected static void setConsumerReferenceCache(ConsumerReferenceCache consumerRefCache) {
        globalConsumerRefCache = consumerRefCache;
    }
    
    /**
     * Parse method path string.
     *
     * @param requestBean the request bean
     * @param providerVersion the provider version
     * @return String string
     */
    public static String parseMethodPath(RequestBean requestBean, String providerVersion) {
        // Uses the static cache, so a dispatcher must have been constructed, or
        // setConsumerReferenceCache called, beforehand.
        ConsumerReferenceCache consumerReferenceCache = RESTfulDispatcher.getConsumerReferenceCache();
        return consumerReferenceCache.parseMethodPath(requestBean, providerVersion);
    }
    
}
