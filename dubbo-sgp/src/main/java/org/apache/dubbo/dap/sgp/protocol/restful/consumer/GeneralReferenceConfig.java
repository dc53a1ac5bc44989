package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import org.apache.dubbo.config.ReferenceConfig;

public class GeneralReferenceConfig extends ReferenceConfig<GeneralRequestItf>
{
    private static final long serialVersionUID = 4133498701552291549L;

    private String injectedServiceName;

    /**
     * Set once checkAndUpdateSubConfigs has passed; until then getInterface reports the real
     * interface.
     */
    private volatile boolean subConfigsChecked;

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
    
    @Override
    public void checkAndUpdateSubConfigs()
    {
        super.checkAndUpdateSubConfigs();
        subConfigsChecked = true;
    }

    /**
     * Dubbo 2.7 asks the registry for the interface of the reference: once the reference is configured (as
     * GeneralRequestItf), that is the injected service name
     */
    @Override
    public String getInterface()
    {
        String serviceName = parseServiceName(getInterfaceClass());
        // Before the check, or when no name has been injected, the real interface name is
        // returned, so Dubbo's own checks see GeneralRequestItf.
        return subConfigsChecked && serviceName != null ? serviceName : super.getInterface();
    }

    public void injectServiceName(String serviceName)
    {
        this.injectedServiceName = serviceName;
    }
 
}
