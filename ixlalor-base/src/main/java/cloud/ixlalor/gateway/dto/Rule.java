package cloud.ixlalor.gateway.dto;

import java.util.List;

import lombok.Data;

/**
 * 网关路由规则，来自配置中心
 */
@Data
public class Rule {

    /**
     * 规则ID
     */
    private String id;

    /**
     * 规则所属的服务ID
     */
    private String serviceId;

    /**
     * 精确匹配的请求路径
     */
    private List<String> paths;

    /**
     * 前缀匹配的请求路径
     */
    private String prefix;
}
