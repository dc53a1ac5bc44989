package cloud.ixlalor.gateway.core;

import cloud.ixlalor.gateway.config.api.ConfigCenterService;
import cloud.ixlalor.gateway.config.nacos.NacosConfigCenterService;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * 配置中心初始化：创建 Nacos ConfigService，监听网关路由规则并交给 DefinitionDynamicManager
 */
@Configuration
public class ConfigCenterInitializer {

    /**
     * On context close Spring destroys the dependent configCenterService first and then calls
     * shutDown on this client.
     */
    @Bean(destroyMethod = "shutDown")
    public ConfigService nacosConfigService(Environment environment) throws NacosException {
        Properties props = new Properties();
        props.put("serverAddr", environment.getRequiredProperty("ixlalor.common.nacos.address"));
        // The optional settings default to empty strings, so each key is always present in props.
        props.put("namespace", environment.getProperty("ixlalor.common.nacos.namespace", ""));
        props.put("username", environment.getProperty("ixlalor.common.nacos.username", ""));
        props.put("password", environment.getProperty("ixlalor.common.nacos.password", ""));
        return NacosFactory.createConfigService(props);
    }

    @Bean
    public ConfigCenterService configCenterService(ConfigService nacosConfigService, Environment environment,
                                                   DefinitionDynamicManager definitionDynamicManager) {
        // The group property becomes the Nacos group for reading rules, and the manager is the
        // only subscriber, so every rule update lands there.
        return new NacosConfigCenterService(nacosConfigService,
                environment.getRequiredProperty("ixlalor.common.nacos.group"), List.of(definitionDynamicManager));
    }
}
