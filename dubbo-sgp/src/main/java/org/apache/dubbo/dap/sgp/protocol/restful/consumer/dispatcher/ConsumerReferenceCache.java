package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.ConsumerConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.dap.sgp.protocol.restful.RequestBean;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.ConsumerTools;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.GeneralRequestItf;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor.ServiceMetadata;
import org.apache.log4j.Logger;

/**
 * Consumer references per service name and version, rebuilt from registry change notifications.
 */
public class ConsumerReferenceCache
{
    private static final Logger LOGGER = Logger.getLogger(ConsumerReferenceCache.class);
    /**
     * Maps service name to version to entry. changeConsumerReferenceCache never changes a
     * published map: it builds a new one and swaps this reference, so readers see either the old
     * map or the new one as a whole.
     */
    private volatile Map<String, Map<String, ConsumerReferenceEntry>> consumerRefMap;

    private RegistryConfig registryConfig;
    private ConsumerConfig consumerConfig;

    public ConsumerReferenceCache(RegistryConfig registryConfig, ConsumerConfig consumerConfig)
    {
        this.consumerConfig = consumerConfig;
        this.registryConfig = registryConfig;
        this.consumerRefMap = new HashMap<String, Map<String, ConsumerReferenceEntry>>();
    }

    // 通过服务名，服务版本获取一个消费者引用
    public GeneralRequestItf getConsumerReference(String serviceName, String serviceVersion)
    {
        ConsumerReferenceEntry consumerRefEntry = getConsumerReferenceEntry(serviceName, serviceVersion);
        return consumerRefEntry.getConsumerReference();
    }

    public ServiceMetadata getServiceMetadata(String serviceName, String serviceVersion)
    {
        ConsumerReferenceEntry consumerRefEntry = getConsumerReferenceEntry(serviceName, serviceVersion);
        return consumerRefEntry.getServiceMethodMetadata();
    }

    /**
     * Throws IllegalArgumentException for an unknown service or version; the map reference is read
     * once.
     */
    private ConsumerReferenceEntry getConsumerReferenceEntry(String serviceName, String serviceVersion)
    {
        Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap = this.consumerRefMap.get(serviceName);
        if (oneServiceConsumerRefMap != null)
        {
            // 该服务的指定版本实例不存在
            ConsumerReferenceEntry consumerRefEntry = oneServiceConsumerRefMap.get(serviceVersion);
            if (consumerRefEntry == null)
            {
                throw new IllegalArgumentException("version(" + serviceVersion + ") no found.");
            }
            return consumerRefEntry;
        }
        else
        {
            // 该服务没有任何实例可用
            throw new IllegalArgumentException("service(" + serviceName + ") no found.");
        }
    }

    /**
     * 根据变化的serviceID，更新消费者引用，让消费者引用指向最新的服务提供列表
     * 
     * @param changedServiceIdEntry
     */
    public void changeConsumerReferenceCache(NodifyPipelineEntry changedServiceIdEntry)
    {
        Map<String, Map<String, URL>> updatedServiceIdMap = changedServiceIdEntry.getUpdatedServiceIdMap();
        Map<String, Map<String, URL>> deletedServiceIdMap = changedServiceIdEntry.getDeletedServiceIdMap();
        LOGGER.info("start updateConsumerReferenceCache, " + changedServiceIdEntry);
        LOGGER.info("before update, consumerRefMap:" + this.consumerRefMap);

        // Services not in the update keep their entries, copied into new inner maps, so the
        // deletions below never touch the published map.
        Map<String, Map<String, ConsumerReferenceEntry>> newConsumerRefMap = new HashMap<>();
        Map<String, Map<String, ConsumerReferenceEntry>> dirtyConsumerRefMap = new HashMap<>();
        
        for (Map.Entry<String, Map<String, ConsumerReferenceEntry>> oneServiceEntry : this.consumerRefMap.entrySet())
        {
            String serviceName = oneServiceEntry.getKey();
            if (!updatedServiceIdMap.containsKey(serviceName))
            {
                // 该服务没有更新，依然使用老的
                newConsumerRefMap.put(serviceName, new HashMap<>(oneServiceEntry.getValue()));
                continue;
            }
            // Old entries of updated services. Reused versions are taken out of these, and
            // whatever remains is destroyed after the swap.
            dirtyConsumerRefMap.put(serviceName, new HashMap<>(oneServiceEntry.getValue()));
        }
        
        // 该服务更新了，需要使用新的ConsumerReference
        Map<String, Map<String, ConsumerReferenceEntry>> updateConsumerRefMap = updateConsumerReference(updatedServiceIdMap, dirtyConsumerRefMap);
        newConsumerRefMap.putAll(updateConsumerRefMap);
        // Deletions run after updates, so a version that is both updated and deleted ends up
        // removed.
        deleteConsumerReference(deletedServiceIdMap, newConsumerRefMap);
        // Publish before destroying, so the only entries destroyed are those no longer reachable
        // through the new map.
        this.consumerRefMap = newConsumerRefMap;

        // 销毁老的ConsumerReference
        destroyMultipleServiceConsumerReference(dirtyConsumerRefMap);
        LOGGER.info("after update, consumerRefMap:" + this.consumerRefMap);

    }

    /**
     * These helpers accept null maps and null entries and skip them.
     */
    private static void destroyMultipleServiceConsumerReference(
            Map<String, Map<String, ConsumerReferenceEntry>> multipleServiceConsumerRefMap)
    {
        if (multipleServiceConsumerRefMap == null)
        {
            return;
        }

        for (Map.Entry<String, Map<String, ConsumerReferenceEntry>> oneServiceEntry : multipleServiceConsumerRefMap
                .entrySet())
        {
            Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap = oneServiceEntry.getValue();
            destroyOneServiceConsumerReference(oneServiceConsumerRefMap);
        }
    }

    private static void destroyOneServiceConsumerReference(
            Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap)
    {
        if (oneServiceConsumerRefMap == null)
        {
            return;
        }

        for (Map.Entry<String, ConsumerReferenceEntry> oneConsumerReferenceEntry : oneServiceConsumerRefMap.entrySet())
        {
            ConsumerReferenceEntry oneConsumerReference = oneConsumerReferenceEntry.getValue();
            destroyOneConsumerReference(oneConsumerReference);
        }
    }

    private static void destroyOneConsumerReference(ConsumerReferenceEntry oneConsumerReference)
    {
        if (oneConsumerReference == null)
        {
            return;
        }
        oneConsumerReference.destory();
    }

    /**
     * Removes entries from newConsumerRefMap and destroys them at once. A service that is absent
     * or empty there is skipped, and an unknown version removes nothing.
     */
    private void deleteConsumerReference(Map<String, Map<String, URL>> deletedServiceIdMap,
            Map<String, Map<String, ConsumerReferenceEntry>> newConsumerRefMap)
    {
        for (Map.Entry<String, Map<String, URL>> deletedServiceIdEntry : deletedServiceIdMap.entrySet())
        {
            String deletedServiceName = deletedServiceIdEntry.getKey();
            Map<String, URL> deletedServiceVersionsUrl = deletedServiceIdEntry.getValue();
            Set<String> deletedServiceVersions = deletedServiceVersionsUrl.keySet();
            Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap = newConsumerRefMap
                    .get(deletedServiceName);
            if (oneServiceConsumerRefMap == null || oneServiceConsumerRefMap.isEmpty())
            {
                continue;
            }
            for (String oneDeletedServiceVersion : deletedServiceVersions)
            {
                if (oneDeletedServiceVersion.equalsIgnoreCase("*"))
                {
                    // 版本为*，说明删除了当前服务的所有版本，直接删除该服务的全部版本
                    Map<String, ConsumerReferenceEntry> needDeleteServiceConsumerRefMap = newConsumerRefMap
                            .remove(deletedServiceName);
                    destroyOneServiceConsumerReference(needDeleteServiceConsumerRefMap);
                    // Versions listed after "*" need no handling, because the whole service is
                    // gone.
                    break;
                }

                ConsumerReferenceEntry needDeleteConsumerRef = oneServiceConsumerRefMap
                        .remove(oneDeletedServiceVersion);
                destroyOneConsumerReference(needDeleteConsumerRef);
            }
        }
    }

    /**
     * 更新消费者引用，更新完成后数据为新的
     * 
     * @param updateServiceIdMap
     * @return
     */
    private Map<String, Map<String, ConsumerReferenceEntry>> updateConsumerReference(
            Map<String, Map<String, URL>> updateServiceIdMap,
            Map<String, Map<String, ConsumerReferenceEntry>> dirtyConsumerRefMap)
    {
        Map<String, Map<String, ConsumerReferenceEntry>> consumerReferenceMap = new HashMap<String, Map<String, ConsumerReferenceEntry>>();
        // Returns a fresh map for the updated services only. Versions whose entry already exists
        // in dirtyConsumerRefMap are reused, and the rest are created.
        for (Map.Entry<String, Map<String, URL>> oneServiceEntry : updateServiceIdMap.entrySet())
        {
            String serviceName = oneServiceEntry.getKey();

            Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap = consumerReferenceMap.get(serviceName);
            Map<String, ConsumerReferenceEntry> oneDirtyConsumerRefMap = dirtyConsumerRefMap.get(serviceName);
            if (oneServiceConsumerRefMap == null)
            {
                oneServiceConsumerRefMap = new HashMap<String, ConsumerReferenceEntry>();
                consumerReferenceMap.put(serviceName, oneServiceConsumerRefMap);
            }
            Map<String, URL> serviceVerSet = oneServiceEntry.getValue();
            // An empty version map adds no "*" entry and leaves the service with no versions.
            if (!serviceVerSet.isEmpty())
            {
                // Version maps must be TreeMaps, or this cast throws ClassCastException. lastEntry
                // is the greatest key in the map's order, e.g. "2.0" out of "1.0" and "2.0".
                TreeMap<String, URL> sortServiceVerSet = (TreeMap<String, URL>)serviceVerSet;
                Map.Entry<String, URL> maxServiceVerEntry = sortServiceVerSet.lastEntry();
                URL maxServiceVerUrl = maxServiceVerEntry.getValue();
                // A "*" entry is added to the caller's map itself: the highest version's URL with
                // version changed to *. The loop below then gives "*" its own reference.
                URL startUrl = maxServiceVerUrl.addParameter("version", "*");
                serviceVerSet.put("*", startUrl);
            }
            
            
            for (Map.Entry<String, URL> serviceVerEntry : serviceVerSet.entrySet())
            {
                String serviceVer = serviceVerEntry.getKey();
                // Reuse the existing entry and take it out of the dirty map, so it is not
                // destroyed after the swap.
                if (oneDirtyConsumerRefMap != null && oneDirtyConsumerRefMap.containsKey(serviceVer))
                {
                    // 该服务服务里没有更新，直接使用原来的服务引用
                    oneServiceConsumerRefMap.put(serviceVer, oneDirtyConsumerRefMap.get(serviceVer));
                    oneDirtyConsumerRefMap.remove(serviceVer);
                    continue;
                }
                oneServiceConsumerRefMap.put(serviceVer,
                        new ConsumerReferenceEntry(serviceVerEntry.getValue(), registryConfig, consumerConfig));
            }
        }
        return consumerReferenceMap;
    }

    public void destory()
    {
        if (this.consumerRefMap != null)
        {
            destroyMultipleServiceConsumerReference(this.consumerRefMap);
        }
    }
    
    /**
     * Any failure, including an unknown service or version, yields a placeholder such as
     * "POST:/unknow".
     */
    public String parseMethodPath(RequestBean requestBean, String providerVersion)
    {
        try
        {
            ServiceMetadata serviceMetadata = getServiceMetadata(requestBean.getServiceName(), providerVersion);
            return serviceMetadata.parseMethodPath(requestBean);

        }
        catch (Exception e)
        {
            LOGGER.info("can't parseMethodPath. requestBean:" + requestBean + ",providerVersion:" + providerVersion, e);
            String httpMethod = requestBean.getHttpMethod();
            return httpMethod + ":/unknow";
        }
    }

    /**
     * True once any service is in the map, even one left with no versions.
     */
    public Boolean hasServiceAvailable()
    {
        return !this.consumerRefMap.isEmpty();
    }

    /**
     * Returns 0 when the service or version is unknown or the count can't be read; the error is
     * logged, not thrown.
     */
    public int getProviderInstanceNumber(String serviceName, String serviceVersion)
    {
        int num = 0;
        try
        {
            ConsumerReferenceEntry consumerRefEntry = getConsumerReferenceEntry(serviceName, serviceVersion);
            num = ConsumerTools.getProvierInstanceNumber(consumerRefEntry.getConsumerReferenceCfg());
        }
        catch (Exception e)
        {
            LOGGER.error(e);
        }
        return num;

    }

    /**
     * Returns the live key set of the current map, or null for an unknown service.
     */
    public Set<String> getAllVersionOfOneService(String serviceName)
    {
        Map<String, ConsumerReferenceEntry> oneServiceConsumerRefMap = this.consumerRefMap.get(serviceName);
        if (oneServiceConsumerRefMap != null)
        {
            return oneServiceConsumerRefMap.keySet();
        }
        else
        {
            LOGGER.error("service(" + serviceName + ") no found.");
        }
        return null;
    }

    protected Map<String, Map<String, ConsumerReferenceEntry>> getConsumerRefMap()
    {
        return consumerRefMap;
    }

}
