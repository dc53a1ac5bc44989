package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import java.util.HashMap;
import java.util.Map;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.ConsumerConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralReferenceConfig;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRequestItf;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor.ServiceMetadata;

/**
 * Consumer实体类<br>
 * 
 */
public class ConsumerReferenceEntry {
    private static final int REQUEST_TIMEOUT = 20000;
    private GeneralRequestItf consumerReference;
    private ReferenceConfig<GeneralRequestItf> referenceConfig;
    private ServiceMetadata serviceMethodMetadata;
    
    /**
     * Builds one generic consumer reference from a registry URL. get() at the end creates the
     * proxy, so a failure there leaves the constructor by exception.
     */
    public ConsumerReferenceEntry(URL serviceIdUrl, RegistryConfig registryConfig, ConsumerConfig consumerConfig) {
        String serviceName = serviceIdUrl.getServiceName();
        // A URL without a version parameter gives "" here, not null.
        String serviceVersion = serviceIdUrl.getParameter("version", "");
        GeneralReferenceConfig reference = new GeneralReferenceConfig();
        String serviceInterface = serviceIdUrl.getServiceInterface();
        Map<String, String> paras = new HashMap<String, String>();
        paras.put("ConsumerFlag", "GeneralConsumer");
        if ("com.huawei.dap.wrapper.WrapperServiceItf".equals(serviceInterface)) {
            paras.put("ProviderInterface", serviceInterface);
        }
        reference.setParameters(paras);
        reference.setRegistry(registryConfig);
        reference.injectServiceName(serviceName);
        reference.setVersion(serviceVersion);
        // A supplied ConsumerConfig provides the consumer settings. Only without one is the 20000
        // ms timeout set on the reference itself.
        if (consumerConfig != null) {
            reference.setConsumer(consumerConfig);
        } else {
            reference.setTimeout(REQUEST_TIMEOUT);
        }
        // A missing "methods" parameter gives "", which ServiceMetadata treats as having no
        // templates and logs a warning for.
        String restfulMethodTemplates = serviceIdUrl.getParameter("methods", "");
        serviceMethodMetadata = new ServiceMetadata(restfulMethodTemplates, serviceName, serviceVersion);
        this.consumerReference = reference.get();
        this.referenceConfig = reference;
    }
    
    /**
     * 获取Consumer<br>
     * 
     */
    public GeneralRequestItf getConsumerReference() {
        return consumerReference;
    }
    
    public ReferenceConfig<GeneralRequestItf> getConsumerReferenceCfg() {
        return referenceConfig;
    }
    
    /**
     * @return ServiceMethodMetadata
     */
    public ServiceMetadata getServiceMethodMetadata() {
        return serviceMethodMetadata;
    }
    
    /**
     * 销毁<br>
     * 
     */
    public void destory() {
        referenceConfig.destroy();
    }
}
