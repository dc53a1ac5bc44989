package org.apache.dubbo.mw.sgp.security.kerb5;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

/**
 * One JAAS Kerberos configuration per krb5.conf, keytab, principal, service principal and role,
 * shared by the consumers that log in with them.
 */
public class KrbConfCache {
    private static final Logger LOGGER = LoggerFactory.getLogger(KrbConfCache.class);

    /**
     * Entries are never removed, so each distinct key keeps its configuration for the life of the
     * JVM.
     */
    private static final ConcurrentMap<String, Configuration> CONFIGURATIONS = new ConcurrentHashMap<>();

    public static Configuration getConfiguration(String krb5confPath, String keytabFile, String principal,
                                                 String servicePrincipal, boolean initiator) {
        // Fields are joined with "|", and a null becomes "null". A value holding "|" can therefore
        // collide: krb5conf "a|b" with keytab "c" gives the same key as krb5conf "a" with keytab
        // "b|c".
        String key = krb5confPath + "|" + keytabFile + "|" + principal + "|" + servicePrincipal + "|" + initiator;
        return CONFIGURATIONS.computeIfAbsent(key, k -> {
            LOGGER.info("new kerberos configuration for principal[" + principal + "], keytab[" + keytabFile
                    + "], krb5conf[" + krb5confPath + "]");
            // The fixed arguments are storeKey and doNotPrompt true, REQUIRED, no ticket cache and
            // no debug.
            return new KerberosConfiguration(krb5confPath, keytabFile, principal, servicePrincipal,
                    new KerberosConfiguration.ExtraArgs(initiator, true, true,
                            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, false, false));
        });
    }
}
