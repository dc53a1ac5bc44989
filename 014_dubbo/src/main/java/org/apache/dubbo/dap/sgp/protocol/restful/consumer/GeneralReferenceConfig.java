package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import org.apache.dubbo.config.ReferenceConfig;

public class GeneralReferenceConfig extends ReferenceConfig<GeneralRequestItf>
{
    private static final long serialVersionUID = 4133498701552291549L;

    private String injectedServiceName;

    public GeneralReferenceConfig()
    {
        super();
        setInterface(GeneralRequestItf.class);
    }

    /**
     * 返回注入的服务名，忽略接口类
     */
    public String parseServiceName(Class<?> itfClass)
    {
        return this.injectedServiceName;
    }
    
    public void injectServiceName(String serviceName)
    {
        this.injectedServiceName = serviceName;
    }
 
}
