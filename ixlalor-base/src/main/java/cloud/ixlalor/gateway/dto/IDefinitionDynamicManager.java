package cloud.ixlalor.gateway.dto;

import java.util.List;
import java.util.Set;

/**
 * 服务定义/实例/规则的查询接口
 */
public interface IDefinitionDynamicManager {

    ServiceDefinition acquireServiceDefinition(String uniqueId);

    ServiceDefinition acquireServiceDefinitionWithPath(String path);

    Set<ServiceInstance> acquireServiceInstanceWithUniqueId(String uniqueId);

    /**
     * The key is serviceId + '.' + path, e.g. "order" and "/get" give "order./get".
     */
    Rule acquireRuleWithPath(String key);

    List<Rule> acquireRulesWithServiceId(String serviceId);
}
