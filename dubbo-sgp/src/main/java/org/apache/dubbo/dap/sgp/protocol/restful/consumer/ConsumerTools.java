package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.spring.ReferenceBean;
import org.apache.dubbo.config.spring.extension.SpringExtensionFactory;
import org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools;
import org.apache.dubbo.registry.client.migration.MigrationInvoker;
import org.apache.dubbo.registry.integration.RegistryDirectory;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.cluster.Directory;
import org.apache.dubbo.rpc.cluster.support.wrapper.MockClusterInvoker;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConsumerTools
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsumerTools.class);
    
    /**
     * Counts providers for a consumer bean declared by name in a Spring context known to Dubbo.
     * Throws IllegalStateException when either the bean or its factory bean is missing.
     */
    public static int getProvierInstanceNumber(String consumerBeanName)
    {

        // Looking up the bean itself first fails with a clear message before the factory lookup
        // below.
        Object beanObj = getBean(consumerBeanName);
        if (beanObj == null)
        {
            String msg = "there is no bean with the specified name[" + consumerBeanName + "].";
            LOGGER.info(msg);
            throw new IllegalStateException(msg);
        }

        // beanName说明使用了 xml 或者 dubbo配置类，FactoryBean 使用的 beanName是：&consumerBeanName
        ReferenceBean<GeneralRequestItf> refBean = (ReferenceBean<GeneralRequestItf>)
                getBean("&" + consumerBeanName);
        if (refBean == null)
        {
            String msg = "there is no FactoryBean with the specified name[" + consumerBeanName + "].";
            LOGGER.warn(msg);
            throw new IllegalStateException(msg);
        }

        return getProvierInstanceNumber(refBean);
    }

    /**
     * Number of provider URLs the registry directory currently holds; a null URL map counts as 0.
     * Only a MockClusterInvoker over a RegistryDirectory is understood, and anything else throws
     * IllegalStateException.
     */
    public static int getProvierInstanceNumber(ReferenceConfig refCfg)
    {
        if (refCfg == null)
        {
            throw new IllegalStateException("ReferenceConfig is null.");
        }
        int num = 0;
        Invoker invoker = getInvoker(refCfg);
        Class itfClz = refCfg.getInterfaceClass();
        if (invoker instanceof MockClusterInvoker)
        {
            MockClusterInvoker mcInvoker = (MockClusterInvoker)invoker;
            Directory dir = mcInvoker.getDirectory();
            if (dir instanceof RegistryDirectory)
            {
                RegistryDirectory regDir = (RegistryDirectory) dir;
                Map urlInvokerMap = regDir.getUrlInvokerMap();
                if (urlInvokerMap != null)
                {
                    num = urlInvokerMap.size();
                }
                
                return num;
            }
            
            String msg = "Can't get provider instance number, interface:" + itfClz.getName() + ", directory:" + dir.getClass().getName();
            LOGGER.warn(msg);
            throw new IllegalStateException(msg);
        }
            
        String msg = "Can't get provider instance number, interface:" + itfClz.getName() + ", invoker:" + invoker.getClass().getName();
        LOGGER.warn(msg);
        throw new IllegalStateException(msg);
    }
    
    
    // the bean of that name in the Spring contexts known to Dubbo
    private static Object getBean(String beanName)
    {
        // The first context that contains the name wins; the result is null when none does.
        for (ApplicationContext context : SpringExtensionFactory.getContexts())
        {
            if (context.containsBean(beanName))
            {
                return context.getBean(beanName);
            }
        }
        return null;
    }

    // ReferenceConfig.getInvoker() is package-private in Dubbo 2.7, and the registry's MigrationInvoker holds the cluster invoker
    private static Invoker getInvoker(ReferenceConfig refCfg)
    {
        try
        {
            Method getInvoker = ReferenceConfig.class.getDeclaredMethod("getInvoker");
            getInvoker.setAccessible(true);
            Invoker invoker = (Invoker) getInvoker.invoke(refCfg);
            // Unwraps one MigrationInvoker level, so the caller sees the cluster invoker.
            return invoker instanceof MigrationInvoker ? ((MigrationInvoker) invoker).getInvoker() : invoker;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Can't get invoker of " + refCfg, e);
        }
    }

    /**
     * The Spring context is destroyed before the servlet resources; a null context is skipped.
     */
    public static void destoryResource(ClassPathXmlApplicationContext context)
    {
        if (context != null)
        {
            context.destroy();
        }
        
        ServletTools.destory();
    }

    
    public static void destoryResource()
    {
        ServletTools.destory();
    }
    
}
