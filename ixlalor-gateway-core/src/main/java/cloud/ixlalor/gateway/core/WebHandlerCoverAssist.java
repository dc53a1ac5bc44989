package cloud.ixlalor.gateway.core;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * 在 bean 定义注册阶段，用 engineHandler 的 bean 定义替换默认的 webHandler，
 * 使请求交由网关自身的 WebHandler 处理
 */
@Component
public class WebHandlerCoverAssist implements BeanDefinitionRegistryPostProcessor {
    @Override
    public void postProcessBeanDefinitionRegistry(@NonNull BeanDefinitionRegistry registry) throws BeansException {
        String webHandler = "webHandler";
        String engineHandler = "engineHandler";

        // 如果既存在 webHandler 也存在 engineHandler，
        // 那么移除webHandler的beanDefinition，再将engineHandler的beanDefinition注册为webHandler
        if (registry.containsBeanDefinition(webHandler) && registry.containsBeanDefinition(engineHandler)) {
            // The old definition is removed first because registering under an existing name fails
            // when bean definition overriding is disabled.
            registry.removeBeanDefinition(webHandler);
            registry.registerBeanDefinition(webHandler, registry.getBeanDefinition(engineHandler));
            // The definition now lives under webHandler, and dropping engineHandler avoids a
            // second bean built from it.
            registry.removeBeanDefinition(engineHandler);
        }
    }

    @Override
    public void postProcessBeanFactory(@NonNull ConfigurableListableBeanFactory beanFactory) throws BeansException {

    }
}
