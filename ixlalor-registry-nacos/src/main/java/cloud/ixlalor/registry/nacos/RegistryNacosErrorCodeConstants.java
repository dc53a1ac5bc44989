package cloud.ixlalor.registry.nacos;

import cloud.ixlalor.base.ErrorCode;

/**
 * Nacos registry failure codes, numbered consecutively from 4_000_000.
 */
public interface RegistryNacosErrorCodeConstants {

    ErrorCode NACOS_INIT_ERROR = new ErrorCode(4_000_000, "Nacos 初始化失败");
    ErrorCode NACOS_REGISTRY_ERROR = new ErrorCode(4_000_001, "Nacos 注册失败");
    ErrorCode NACOS_DE_REGISTRY_ERROR = new ErrorCode(4_000_002, "Nacos 取消注册失败");
}
