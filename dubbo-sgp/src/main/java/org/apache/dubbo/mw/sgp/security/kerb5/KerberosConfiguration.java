package org.apache.dubbo.mw.sgp.security.kerb5;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;

/**
 * JAAS configuration of one Kerberos login from a keytab: whatever entry name is asked for, it answers
 * one Krb5LoginModule entry for the principal and keytab, using the krb5.conf it was given.
 */
public class KerberosConfiguration extends Configuration {
    /**
     * This is the JDK system property that names the krb5.conf file that Kerberos logins read.
     */
    public static final String KRB5_CONF_PROPERTY = "java.security.krb5.conf";

    private final String krb5confPath;
    private final String servicePrincipal;
    private final LoginModuleControlFlag controlFlag;
    /**
     * This map is filled once by the constructor and is handed to every entry that
     * getAppConfigurationEntry returns.
     */
    private final Map<String, String> options = new HashMap<String, String>();

    /**
     * @param krb5confPath     krb5.conf to use for the login (set as java.security.krb5.conf)
     * @param keytabFile       keytab holding the key of principal
     * @param principal        principal to log in as
     * @param servicePrincipal the service principal this login is meant for ("" for the provider itself);
     *                         Krb5LoginModule has no option for it, it tells configurations apart
     * @param extraArgs        the other Krb5LoginModule options
     */
    public KerberosConfiguration(String krb5confPath, String keytabFile, String principal, String servicePrincipal,
                                 ExtraArgs extraArgs) {
        this.krb5confPath = krb5confPath;
        this.servicePrincipal = servicePrincipal;
        this.controlFlag = extraArgs.controlFlag;

        // 非IBM的JDK才使用keytab相关参数
        if (!RESTfulConstants.IS_IBMJDK) {
            options.put("useKeyTab", "true");
            options.put("storeKey", String.valueOf(extraArgs.storeKey));
            options.put("doNotPrompt", String.valueOf(extraArgs.doNotPrompt));
            options.put("useTicketCache", String.valueOf(extraArgs.useTicketCache));
        }
        // Keytab, principal and credential type are set on every JDK. An initiator gets the
        // consumer credential type, and anything else gets the provider type.
        options.put(RESTfulConstants.JAAS_KERB5_KEYTABPATH_KEY, keytabFile);
        options.put(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY, principal);
        options.put(RESTfulConstants.JAAS_KERB5_CREDSTYPE_KEY, extraArgs.isInitiator
                ? RESTfulConstants.JAAS_KERB5_CREDSVALUE_CONSUMER : RESTfulConstants.JAAS_KERB5_CREDSVALUE_PROVIDER);
        // This makes each login reread krb5.conf, so the path set in getAppConfigurationEntry
        // takes effect on every login and not only the first.
        options.put("refreshKrb5Config", "true");
        options.put("debug", String.valueOf(extraArgs.debug));
        // An empty path is still put as an option, but the system property is not set for it. A
        // null path sets neither.
        if (krb5confPath != null) {
            options.put(RESTfulConstants.JAAS_KERB5_CONFPATH_KEY, krb5confPath);
        }
    }

    /**
     * The entry name is ignored, so every name gets the same single entry. Setting the system
     * property here changes it for the whole JVM, not just this login.
     */
    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // the login module reads krb5.conf again (refreshKrb5Config) right after asking for its entry
        if (krb5confPath != null && !krb5confPath.isEmpty()) {
            System.setProperty(KRB5_CONF_PROPERTY, krb5confPath);
        }
        return new AppConfigurationEntry[] {
            new AppConfigurationEntry(RESTfulConstants.JAAS_KERB5_LOGINMODULE, controlFlag, options)};
    }

    @Override
    public String toString() {
        return "KerberosConfiguration {" + RESTfulConstants.JAAS_KERB5_LOGINMODULE + ":" + options
                + ", servicePrincipal=" + servicePrincipal + "}";
    }

    /**
     * Krb5LoginModule options besides principal, keytab and krb5.conf.
     */
    public static class ExtraArgs {
        private final boolean isInitiator;
        private final boolean storeKey;
        private final boolean doNotPrompt;
        private final LoginModuleControlFlag controlFlag;
        private final boolean useTicketCache;
        private final boolean debug;

        public ExtraArgs(boolean isInitiator, boolean storeKey, boolean doNotPrompt, LoginModuleControlFlag controlFlag,
                         boolean useTicketCache, boolean debug) {
            this.isInitiator = isInitiator;
            this.storeKey = storeKey;
            this.doNotPrompt = doNotPrompt;
            this.controlFlag = controlFlag;
            this.useTicketCache = useTicketCache;
            this.debug = debug;
        }
    }
}
