package org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.dubbo.common.URL;
import org.apache.log4j.Logger;

/**
 * registry订阅服务信息的封装类
 * 
 */

public class NodifyPipelineEntry {
    private static final Logger LOGGER = Logger.getLogger(NodifyPipelineEntry.class);

    /**
     * Both maps are keyed by service name and then by version; the inner TreeMap keeps versions
     * sorted. Each put first removes the matching entry from the other map, so the later
     * notification for a name and version wins.
     */
    private Map<String, Map<String, URL>> updatedServiceIdMap = new HashMap<String, Map<String, URL>>();
    
    private Map<String, Map<String, URL>> deletedServiceIdMap = new HashMap<String, Map<String, URL>>();
    
    /**
     * @return Map<String,Map<String,URL>>
     */
    public Map<String, Map<String, URL>> getUpdatedServiceIdMap() {
        return updatedServiceIdMap;
    }

    /**
     * @return Map<String,Map<String,URL>>
     */
    public Map<String, Map<String, URL>> getDeletedServiceIdMap() {
        return deletedServiceIdMap;
    }
    
    /**
     * 标记服务是否为空
     * 
     * @return boolean
     */
    public boolean isEmpty() {
        // Inner maps emptied by the cover steps stay under their service name, so in that case
        // this returns false.
        return updatedServiceIdMap.isEmpty() && deletedServiceIdMap.isEmpty();
    }
    
    /**
     * 压入服务更新列表
     * 
     * @param updatedServiceIdUrl 待更新的列表
     */
    public void putUpdatedServiceId(URL updatedServiceIdUrl) {
        String serviceName = updatedServiceIdUrl.getServiceName();
        String serviceVersion = updatedServiceIdUrl.getParameter("version", "");
        processUpdateCoverDelete(serviceName, serviceVersion);
        putServiceId(updatedServiceIdUrl, updatedServiceIdMap);
    }
    
    /**
     * An update cancels a pending delete of the same version and also any pending "*" delete of
     * the service. Deletes of other versions stay.
     */
    private void processUpdateCoverDelete(String updatedServiceName, String updatedServiceVersion) {
        Map<String, URL> deletedVersions = deletedServiceIdMap.get(updatedServiceName);
        if ((deletedVersions == null) || (deletedVersions.isEmpty())) {
            return;
        }
        
        deletedVersions.remove("*");
        deletedVersions.remove(updatedServiceVersion);
    }
    
    /**
     * 压入服务删除列表
     * 
     * @param deletedServiceIdUrl 待删除对象的列表
     */
    public void putDeletedServiceId(URL deletedServiceIdUrl) {
        String serviceName = deletedServiceIdUrl.getServiceName();
        String serviceVersion = deletedServiceIdUrl.getParameter("version", "");
        processDeleteCoverUpdate(serviceName, serviceVersion);
        putServiceId(deletedServiceIdUrl, deletedServiceIdMap);
    }

    private void processDeleteCoverUpdate(String deletedServiceName, String deletedServiceVersion) {
        Map<String, URL> updatedVersions = updatedServiceIdMap.get(deletedServiceName);
        if ((updatedVersions == null) || (updatedVersions.isEmpty())) {
            return;
        }
        
        // A "*" delete drops every pending update of the service. Any other version drops only
        // that version.
        if (deletedServiceVersion.equalsIgnoreCase("*")) {
            updatedServiceIdMap.remove(deletedServiceName);
        } else {
            updatedVersions.remove(deletedServiceVersion);
        }
        
    }
    
    private static void putServiceId(URL serviceIdUrl, Map<String, Map<String, URL>> serviceIdMap) {
        String serviceName = serviceIdUrl.getServiceName();
        String serviceVersion = serviceIdUrl.getParameter("version", "");
        // A URL with no service name or an empty version is logged and not stored. The cover step
        // for the other map has already run for it.
        if ((serviceName == null) || (serviceVersion.isEmpty())) {
            LOGGER.info("serviceName[" + serviceName + "] or serviceVersion[" + serviceVersion + "] is null.");
            return;
        }
        Map<String, URL> oneServiceAllVersionSet = serviceIdMap.get(serviceName);
        if (oneServiceAllVersionSet == null) {
            oneServiceAllVersionSet = new TreeMap<String, URL>();
            serviceIdMap.put(serviceName, oneServiceAllVersionSet);
        }
        oneServiceAllVersionSet.put(serviceVersion, serviceIdUrl);
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Entry [updatedServiceIdMap=");
        builder.append(updatedServiceIdMap);
        builder.append(", deletedServiceIdMap=");
        builder.append(deletedServiceIdMap);
        builder.append("]");
        return builder.toString();
    }
}
