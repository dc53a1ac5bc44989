package com.synefen.bus.domains;

import com.synefen.bus.domains.components.MessageProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sms.gateway.SmsGateway;

/**
 * 总线领域配置
 *
 */
@Configuration
public class BusSetupConfiguration {
    /**
     * A bean so tests can spy on it; the gateway is built here rather than injected.
     */
    @Bean
    public MessageProvider messageProvider() {
        return new MessageProvider(new SmsGateway());
    }
}
