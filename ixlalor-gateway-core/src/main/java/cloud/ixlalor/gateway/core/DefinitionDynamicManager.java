package cloud.ixlalor.gateway.core;

import cloud.ixlalor.gateway.config.api.listener.RulesChangeSubscriber;
import cloud.ixlalor.gateway.dto.IDefinitionDynamicManager;
import cloud.ixlalor.gateway.dto.Rule;
import cloud.ixlalor.gateway.dto.ServiceDefinition;
import cloud.ixlalor.gateway.dto.ServiceInstance;

import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Definition 动态管理器 用于管理动态的服务/规则/实例
 */
@Component
public class DefinitionDynamicManager implements RulesChangeSubscriber, IDefinitionDynamicManager {
    /**
     * The three rule maps are replaced whole on each change and never edited, and volatile
     * publishes the new references to reader threads.
     */
    private volatile ConcurrentHashMap<String, Rule> ruleMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, Rule> pathRuleMap = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, List<Rule>> serviceRuleMap = new ConcurrentHashMap<>();
    /**
     * Definitions and instances are updated one uniqueId at a time and are never replaced
     * wholesale.
     */
    private final ConcurrentHashMap<String, ServiceDefinition> serviceDefinitionMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<ServiceInstance>> serviceInstanceMap = new ConcurrentHashMap<>();

    /**
     * @param ruleList 规则数据，整体替换已有的规则
     */
    @Override
    public void onRulesChange(List<Rule> ruleList) {
        // 总共三个 map
        ConcurrentHashMap<String, Rule> newRuleMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Rule> newPathMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, List<Rule>> newServiceMap = new ConcurrentHashMap<>();

        // With duplicate ids or path keys, the later rule in the list wins.
        for (Rule rule : ruleList) {
            // 第一个map 直接把 &id:rule&;
            newRuleMap.put(rule.getId(), rule);

            // 第三个map 属一列表比较特殊
            // 1.获取key serviceId 2.添加
            String serviceId = rule.getServiceId();
            // computeIfAbsent：如果存在则返回已存储的值，如果不存在才运行传入的lambda函数进行初始化
            newServiceMap.computeIfAbsent(serviceId, k -> new ArrayList<>()).add(rule);

            // 第二个map 这个要根据获取到的paths 来组装新的key
            List<String> paths = rule.getPaths();
            // A null id, serviceId or paths throws here before the swap, which leaves the previous
            // rules in place.
            for (String path : paths) {
                // &service1.path&
                String key = serviceId + '.' + path;
                // For example, serviceId "user" and path "/info" give the key "user./info".
                newPathMap.put(key, rule);
            }
        }

        // 替换旧 Map
        this.ruleMap = newRuleMap;
        this.pathRuleMap = newPathMap;
        this.serviceRuleMap = newServiceMap;
    }

    // add service instance
    public void addServiceInstance(String uniqueId, Set<ServiceInstance> serviceInstanceSet) {
        this.serviceInstanceMap.put(uniqueId, serviceInstanceSet);
    }

    // put service definition
    public void putServiceDefinition(String uniqueId, ServiceDefinition serviceDefinition) {
        this.serviceDefinitionMap.put(uniqueId, serviceDefinition);
    }


    // get service definition with unique id
    public ServiceDefinition acquireServiceDefinition(String uniqueId) {
        return this.serviceDefinitionMap.get(uniqueId);
    }

    public ServiceDefinition acquireServiceDefinitionWithPath(String path) {
        if (StrUtil.isBlank(path)) {
            return null;
        }

        // Map iteration order is unspecified, so with overlapping prefixes such as "/a" and "/ab"
        // either one may be returned.
        for (ServiceDefinition serviceDefinition : serviceDefinitionMap.values()) {
            // 逐个对照，返回第一个 patternPath 为 path 前缀的服务定义
            String servicePatternPath = serviceDefinition.getPatternPath();
            if (StrUtil.isNotBlank(servicePatternPath) && path.startsWith(servicePatternPath)) {
                return serviceDefinition;
            }
        }

        return null;
    }

    // get service instance with definition's unique id
    public Set<ServiceInstance> acquireServiceInstanceWithUniqueId(String uniqueId) {
        // Returns null when no instance set was ever added for this id.
        return this.serviceInstanceMap.get(uniqueId);
    }

    // rule
    public Rule acquireRuleWithPath(String key) {
        return this.pathRuleMap.get(key);
    }

    public List<Rule> acquireRulesWithServiceId(String serviceId) {
        // An unknown serviceId yields an immutable empty list, never null.
        return this.serviceRuleMap.getOrDefault(serviceId, List.of());
    }

}
