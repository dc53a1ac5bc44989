package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.registry.NotifyListener;
import org.apache.dubbo.registry.RegistryService;
import org.apache.log4j.Logger;

/**
 * 服务变更订阅监听器<br>
 * 
 */
public class SubscribeProviderListener implements NotifyListener {
    private static final Logger LOGGER = Logger.getLogger(SubscribeProviderListener.class);
    
    /**
     * Wildcards on interface, group, version and classifier subscribe to the providers category of
     * every service. check=false means subscribing does not fail when no provider is available.
     */
    private static final URL SUBSCRIBE = new URL("admin", NetUtils.getLocalHost(), 0, "",
            "interface", "*", "group",
            "*", "version", "*",
            "classifier", "*", "category",
            "providers", "enabled", "*",
            "check", String.valueOf(false));
    
    private RegistryService registryService;

    private ReferenceConfig<RegistryService> reference;

    private RegistryConfig registryCfg;
    
    private NodifyPipeline nodifyPipeline;
    
    /**
     * 初始化服务订阅
     * 
     * @param registryConfig 注册中心
     */
    public SubscribeProviderListener(RegistryConfig registryConfig, NodifyPipeline nodifyPipeline) {
        this.registryCfg = registryConfig;
        this.nodifyPipeline = nodifyPipeline;
        reference = new ReferenceConfig<RegistryService>();
        reference.setRegistry(registryCfg);
        reference.setInterface(RegistryService.class);

        this.registryService = reference.get();
        LOGGER.info("SubscribeServer start to listen provider");
        // This runs last because notify can be called during subscribe, and notify needs
        // nodifyPipeline to be set.
        this.registryService.subscribe(SUBSCRIBE, this);
    }
    
    @Override
    public void notify(List<URL> urls) {
        LOGGER.info("SubscribeServer receive provider change message.");
        // Empty notifications are dropped and never reach the pipeline.
        if ((urls == null) || (urls.isEmpty())) {
            LOGGER.info("Urls is null or empty.");
            return;
        }
        this.nodifyPipeline.putUrls(urls);
    }

    /**
     * 停止服务提供者订阅
     */
    public void stop() {
        // Unsubscribes with the same URL and listener used to subscribe, before destroying the
        // reference it goes through.
        registryService.unsubscribe(SUBSCRIBE, this);
        reference.destroy();
    }
}
