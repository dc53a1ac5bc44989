package com.synefen.Infrastructures;

import org.springframework.context.annotation.Configuration;

/**
 * 基础设施初始化配置
 *
 */
@Configuration
public class InitConfig {
}
