package cloud.ixlalor.springboot.starter.gateway.plugin.global;

import cloud.ixlalor.gateway.dto.IDefinitionDynamicManager;
import cloud.ixlalor.gateway.plugin.api.IxlalorPlugin;
import cloud.ixlalor.gateway.plugin.api.context.GatewayContextBuilder;
import cloud.ixlalor.gateway.plugin.global.DefaultGatewayContextBuilder;
import cloud.ixlalor.gateway.plugin.global.GlobalPlugin;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @ClassName GatewayPluginGlobalAutoConfiguration
 * @Description 全局插件配置
 */
@Configuration
@ConditionalOnClass(value = GlobalPlugin.class)
public class GatewayPluginGlobalAutoConfiguration {

    /**
     * 注册 DefaultGatewayContextBuilder 为 Bean
     *
     * @param definitionDynamicManagers 可选的定义动态管理器
     * @return DefaultGatewayContextBuilder 实例
     */
    @Bean
    public GatewayContextBuilder gatewayContextBuilder(ObjectProvider<IDefinitionDynamicManager> definitionDynamicManagers) {
        // getIfAvailable passes null when no IDefinitionDynamicManager bean exists, so the builder
        // is still created without one. Two or more candidates with no primary make startup fail.
        return new DefaultGatewayContextBuilder(definitionDynamicManagers.getIfAvailable());
    }

    /**
     * 注册 GlobalPlugin 为 Bean
     *
     * @param gatewayContextBuilder 网关请求上下文构建器
     * @return GlobalPlugin 实例
     */
    @Bean
    public IxlalorPlugin globalPlugin(GatewayContextBuilder gatewayContextBuilder) {
        // The builder is injected by type, so a second GatewayContextBuilder bean in the context
        // makes this parameter ambiguous.
        return new GlobalPlugin(gatewayContextBuilder);
    }
}
