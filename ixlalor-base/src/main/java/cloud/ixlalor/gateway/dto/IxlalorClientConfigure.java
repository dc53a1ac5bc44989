package cloud.ixlalor.gateway.dto;

import java.util.Properties;

import lombok.Data;

/**
 * 注册中心客户端配置
 */
@Data
public class IxlalorClientConfigure {

    /**
     * 注册中心环境（Nacos 的分组）
     */
    private String env;

    /**
     * 注册中心地址
     */
    private String serverLists;

    /**
     * 其它配置，如 namespace、username、password
     */
    private Properties props;
}
