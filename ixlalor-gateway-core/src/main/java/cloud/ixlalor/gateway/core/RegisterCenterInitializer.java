package cloud.ixlalor.gateway.core;

import cloud.ixlalor.registry.api.InstanceRegisterRepository;
import cloud.ixlalor.spi.ExtensionLoader;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * gateway use to spring boot, need register as bean
 */
@Configuration
public class RegisterCenterInitializer {

  /**
   * closeRepository runs at context shutdown on the singleton that ExtensionLoader caches under
   * "nacos".
   */
  @Bean(destroyMethod = "closeRepository")
  public InstanceRegisterRepository instanceRegisterRepository() {
    ExtensionLoader<InstanceRegisterRepository> extensionLoader = ExtensionLoader.getExtensionLoader(
        InstanceRegisterRepository.class);
      // Nacos 注册中心初始化
    return extensionLoader.getJoin("nacos");
  }
}
