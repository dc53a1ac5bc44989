package com.synefen.bus.apis;

import com.synefen.Infrastructures.InitConfig;
import com.synefen.bus.domains.BusSetupConfiguration;

import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Dubbo scans only com.synefen.bus.apis.impls for services; InitConfig and BusSetupConfiguration
 * beans are imported too.
 */
@Configuration
@EnableDubbo(scanBasePackages = "com.synefen.bus.apis.impls")
@Import({InitConfig.class, BusSetupConfiguration.class})
public class StartupConfig {
}
