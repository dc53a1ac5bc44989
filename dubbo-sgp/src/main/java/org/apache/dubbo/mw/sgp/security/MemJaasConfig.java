package org.apache.dubbo.mw.sgp.security;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * In-memory JAAS configuration that maps each application name to exactly one login module entry.
 */
public class MemJaasConfig
    extends Configuration
{
    
    private Map<String, AppConfigurationEntry[]> configuration = new HashMap<String, AppConfigurationEntry[]>();
    
    public void putAppConfigurationEntry(String applicationName, String loginModuleName, LoginModuleControlFlag controlFlag,
        Map<String, ?> options)
    {
        AppConfigurationEntry appCfgEntry = new AppConfigurationEntry(loginModuleName, controlFlag, options);
        AppConfigurationEntry[] appCfgEntryArray = new AppConfigurationEntry[] {appCfgEntry};
        // A second call with the same application name replaces the earlier entry rather than
        // adding a second module.
        configuration.put(applicationName, appCfgEntryArray);
    }
    
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name)
    {
        // Returns null for a name that was never registered.
        return configuration.get(name);
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("MemJaasConfig {");
        // Entries come out in HashMap order, which is unspecified.
        Set<Entry<String, AppConfigurationEntry[]>> entrySet = configuration.entrySet();
        for (Entry<String, AppConfigurationEntry[]> entry : entrySet)
        {
            sb.append(entry.getKey()).append(":[");
            AppConfigurationEntry[] appCfgEntryArray = entry.getValue();
            for (AppConfigurationEntry appCfgEntry : appCfgEntryArray)
            {
                sb.append(appCfgEntry.getLoginModuleName()).append(":");
                // Options are printed in full, with every value they hold.
                sb.append(appCfgEntry.getOptions());
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }
}
