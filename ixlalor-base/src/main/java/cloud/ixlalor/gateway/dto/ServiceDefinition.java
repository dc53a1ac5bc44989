package cloud.ixlalor.gateway.dto;

import cloud.ixlalor.gateway.dto.invoker.ServiceInvoker;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务定义，作为服务的元数据保存在注册中心
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceDefinition {

    /**
     * 服务唯一ID，对应请求头 uniqueId
     */
    private String uniqueId;

    /**
     * 服务ID，即注册中心中的服务名
     */
    private String serviceId;

    /**
     * 服务的协议，如 dubbo
     */
    private String protocol;

    /**
     * 服务的路径前缀
     */
    private String patternPath;

    /**
     * 去掉 patternPath 后的路径 : 该路径的调用句柄
     */
    private Map<String, ServiceInvoker> invokerMap;
}
