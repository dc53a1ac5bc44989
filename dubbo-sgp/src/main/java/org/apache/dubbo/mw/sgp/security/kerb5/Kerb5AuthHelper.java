package org.apache.dubbo.mw.sgp.security.kerb5;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.dap.sgp.common.CommonUtils;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.dubbo.mw.sgp.security.MemJaasConfig;
import org.apache.dubbo.rpc.RpcException;
import org.ietf.jgss.GSSContext;

/**
 * Static registry with one consumer out-interceptor per JAAS principal name and one provider
 * filter chain per JVM.
 */
public class Kerb5AuthHelper {
    /**
     * 1000*60*60*48 = 172,800,000 ms, which still fits in int arithmetic. Provider cache entries
     * older than this are removed by the sweeper.
     */
    protected static long providerAuthValueCacheLifeTimeMs = 1000 * 60 * 60 * 48;// 48个小时
    protected static long clearProviderCacheServiceRunPeriod = 1000 * 60 * 60 * 2;// 每两个小时运行一次
    /**
     * 86,400,000 ms. getEndTime always uses this value.
     */
    protected static long defaultConsumerTGTLifeTimeMs = 1000 * 60 * 60 * 24;// consumer获取不到主体中的主体有效期时 使用的默认时长
    protected static boolean isTest = false;// 仅用于单元测试
    private static final Logger LOGGER = LoggerFactory.getLogger(Kerb5AuthHelper.class);

    private static Map<String, Kerb5AuthConsumerOutInterceptor> consumerOutInterceptorMap = new ConcurrentHashMap<>();// jaasKerb5Name作为map的key
    // , interceptor为value
    private static Kerb5AuthProviderInFilter providerInFilter;// 每一个provider jvm只有一个kerb5 filter
    private volatile static List<Object> jaxRsListWithKerb5;// 每一个provider
    // jvm只有一个jaxRsList
    private static Object jaxRsListWithKerb5LockObj = new Object();
    private static ScheduledExecutorService clearCacheService;
    private static Kerb5AuthConsumerInInterceptor kerb5AuthConsumerInInterceptor = new Kerb5AuthConsumerInInterceptor();

    public static Kerb5AuthConsumerInInterceptor getKerb5AuthConsumerInInterceptor() {
        return kerb5AuthConsumerInInterceptor;
    }

    /**
     * Requires the "jaasprincipal" URL parameter. The interceptor is created once per name under a
     * double-checked lock on the map. Later URLs with the same name reuse it, including its first
     * keytab and krb5 settings.
     */
    public static Kerb5AuthConsumerOutInterceptor getKerb5AuthConsumerOutInterceptor(URL url) {
        String jaasKerb5Name = url.getParameter("jaasprincipal");
        if (jaasKerb5Name == null) {
            String msg = "provider need auth. but consumer missing jaas config in <dubbo:reference>, [provider url:"
                    + url + "]";
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        Kerb5AuthConsumerOutInterceptor kerbOutInterceptor = consumerOutInterceptorMap.get(jaasKerb5Name);
        if (kerbOutInterceptor == null) {
            synchronized (consumerOutInterceptorMap) {
                kerbOutInterceptor = consumerOutInterceptorMap.get(jaasKerb5Name);
                if (kerbOutInterceptor == null) {
                    kerbOutInterceptor = initKerb5AuthConsumerOutInterceptor(url);
                    consumerOutInterceptorMap.put(jaasKerb5Name, kerbOutInterceptor);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("New Kerb5AuthConsumerOutInterceptor["
                                + kerbOutInterceptor.getClass().getName() + '@'
                                + Integer.toHexString(kerbOutInterceptor.hashCode()) + "] for " + jaasKerb5Name);
                    }
                }
            }
        }
        return kerbOutInterceptor;
    }

    /**
     * The policy's authorization field carries the consumer JAAS entry name, and getToken uses it
     * as the LoginContext name.
     */
    private static Kerb5AuthConsumerOutInterceptor initKerb5AuthConsumerOutInterceptor(URL url) {
        // create the ClientLoginInterceptor outInterceptor
        Kerb5AuthConsumerOutInterceptor kbInterceptor = new Kerb5AuthConsumerOutInterceptor("setup");

        // create the kerb5 bean for this client
        AuthorizationPolicy policy = new AuthorizationPolicy();
        policy.setAuthorizationType("Negotiate");
        policy.setAuthorization(RESTfulConstants.JAAS_KERB5_CONSUMER_ENTRYNAME);
        kbInterceptor.setPolicy(policy);
        kbInterceptor.setServicePrincipalName(RESTfulConstants.SERVICEPROVIDER_PRINCIPALNAME);
        kbInterceptor.setLoginConfig(initConsumerJaasConfiguration(url, kbInterceptor));
        return kbInterceptor;
    }

    private static Configuration initConsumerJaasConfiguration(URL url,
                                                               Kerb5AuthConsumerOutInterceptor kbInterceptor) {
        String jaasKerb5Name = url.getParameter("jaasprincipal");
        String keytabFile = url.getParameter("jaaskeytab");
        String krb5confPath = url.getParameter("jaaskrbconf");
        // Both the keytab and the krb5.conf parameter are required; they are resolved to absolute
        // paths before use.
        if (keytabFile == null || krb5confPath == null) {
            String msg = "missing keytab or krb5.conf config in <dubbo:jaas> which used by this consusmer, reference url:"
                    + url;
            LOGGER.error(msg);
            throw new IllegalStateException(msg);
        }
        krb5confPath = RESTfulUtils.getAbsolutePath(krb5confPath);
        keytabFile = RESTfulUtils.getAbsolutePath(keytabFile);

        // setup jaas configs
        kbInterceptor.setKrb5ConfPath(krb5confPath);
        kbInterceptor.setAuthUserName(jaasKerb5Name);
        return KrbConfCache.getConfiguration(krb5confPath, keytabFile, jaasKerb5Name,
                RESTfulConstants.SERVICEPROVIDER_PRINCIPALNAME, true);
    }

    /**
     * Built once per JVM from the first caller's list and URL. Later calls return that same list
     * and ignore their arguments until cleanAuthValueCacheInProvider resets it. The volatile field
     * makes the double-checked read see a fully built list.
     */
    public static List<Object> getKerb5AuthProviderObj(List<Object> jaxRsBasisList, URL url) {
        if (jaxRsListWithKerb5 == null) {
            synchronized (jaxRsListWithKerb5LockObj) {
                if (jaxRsListWithKerb5 == null) {
                    jaxRsListWithKerb5 = initKerb5AuthProviderObj(jaxRsBasisList, url);
                }
            }
        }
        return jaxRsListWithKerb5;
    }

    private static List<Object> initKerb5AuthProviderObj(List<Object> jaxRsBasisList,
                                                         URL url) {
        List<Object> kerb5ProviderList = new ArrayList<Object>();
        // A copy, so the caller's basis list is left unchanged. The in-filter comes before the
        // out-filter.
        kerb5ProviderList.addAll(jaxRsBasisList);

        providerInFilter = new Kerb5AuthProviderInFilter();
        providerInFilter.setLoginContextName(RESTfulConstants.JAAS_KERB5_PROVIDER_ENTRYNAME);
        providerInFilter.setLoginConfig(initProviderJaasConfiguration(url));
        kerb5ProviderList.add(providerInFilter);

        Kerb5AuthProviderOutFilter kerbAuthOutFilter = new Kerb5AuthProviderOutFilter();
        kerb5ProviderList.add(kerbAuthOutFilter);

        // Stops any earlier sweeper so that at most one runs, which matters after a reset rebuilds
        // the filters.
        destory();// 停止上一个provider filter的缓存清理线程
        clearCacheService = Executors.newSingleThreadScheduledExecutor();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Date now = new Date();
                    // Removes entries first accepted more than 48 h ago. The sweep runs every 2 h
                    // starting immediately, so an entry lives between 48 and about 50 hours.
                    providerInFilter.sweep(new Date(now.getTime() - providerAuthValueCacheLifeTimeMs));
                } catch (Throwable e) {
                    LOGGER.error("clean consumerAuthValueCache error in Kerb5AuthProviderInFilter", e);
                }
            }
        };

        clearCacheService.scheduleAtFixedRate(runnable, 0, clearProviderCacheServiceRunPeriod, TimeUnit.MILLISECONDS);
        return kerb5ProviderList;
    }

    /**
     * The provider keytab and krb5.conf come from the container properties default.user.keytab and
     * default.user.krb5conf. The principal is always SERVICEPROVIDER_PRINCIPALNAME.
     */
    private static Configuration initProviderJaasConfiguration(URL url) {
        MemJaasConfig jaasCfg = new MemJaasConfig();
        Map<String, String> options = initKerb5BasisOptions(url);

        String keytabPath = CommonUtils.getContainerProp("default.user.keytab", null);
        String krb5confPath = CommonUtils.getContainerProp("default.user.krb5conf", null);

        // 此处統一寫死 ServiceProviderKerb5Entry
        options.put(RESTfulConstants.JAAS_KERB5_KEYTABPATH_KEY, RESTfulUtils.getAbsolutePath(keytabPath));
        options.put(RESTfulConstants.JAAS_KERB5_CONFPATH_KEY, RESTfulUtils.getAbsolutePath(krb5confPath));
        options.put(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY, RESTfulConstants.SERVICEPROVIDER_PRINCIPALNAME);
        options.put(RESTfulConstants.JAAS_KERB5_CREDSTYPE_KEY, RESTfulConstants.JAAS_KERB5_CREDSVALUE_PROVIDER);
        jaasCfg.putAppConfigurationEntry(RESTfulConstants.JAAS_KERB5_PROVIDER_ENTRYNAME, RESTfulConstants.JAAS_KERB5_LOGINMODULE,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);

        return jaasCfg;
    }

    private static Map<String, String> initKerb5BasisOptions(URL url) {
        Map<String, String> options = new HashMap<String, String>();
        // 非IBM的JDK才使用keytab相关参数
        if (!RESTfulConstants.IS_IBMJDK) {
            options.put("useKeyTab", "true");
            options.put("storeKey", "true");
        }
        options.put("refreshKrb5Config", "true");

        String debug = url.getParameter("jaasdebug", "false");
        options.put("debug", debug);
        return options;
    }

    /**
     * Only when isTest is set, the context is replaced by a new instance of the class named in
     * RESTfulConstants.testGSSContext. A load failure becomes RpcException.
     */
    public static GSSContext tryToGetTestGSSContext(GSSContext context) {
        if (isTest) {
            try {
                Class<?> actionClass = Class.forName(RESTfulConstants.testGSSContext);
                context = (GSSContext) actionClass.newInstance();
            } catch (Exception e) {
                throw new RpcException(e);
            }
        }
        return context;
    }

    /**
     * Apart from the null check, the subject is only logged. The result is always the current time
     * plus 24 h.
     */
    public static long getEndTime(Subject subject) {
        if (subject == null) {
            throw new RpcException("subject is null, maybe auth fail.");
        }
        long lEndTime = 0;

        LOGGER.info("can't get endtime from subject. subject[" + subject.toString() + "]");
        Date now = new Date();// 对于无法获取endTime的情形，给个默认的时长(24个小时)
        lEndTime = now.getTime() + defaultConsumerTGTLifeTimeMs;
        return lEndTime;
    }

    /**
     * Nulling the list makes the next getKerb5AuthProviderObj build new filters and restart the
     * sweeper.
     */
    public static void cleanAuthValueCacheInProvider() {
        if (providerInFilter != null) {
            providerInFilter.cleanAuthValueCache();
        }
        jaxRsListWithKerb5 = null;
    }

    public static void cleanAuthValueCacheInConsumer() {
        for (Kerb5AuthConsumerOutInterceptor oneConsumerInterceptor : consumerOutInterceptorMap.values()) {
            oneConsumerInterceptor.cleanAuthValueCache();
        }
    }

    public static Map<String, Kerb5AuthConsumerOutInterceptor> getConsumerOutInterceptorMap() {
        return consumerOutInterceptorMap;
    }

    public static Kerb5AuthProviderInFilter getProviderInFilter() {
        return providerInFilter;
    }

    /**
     * Returns 64 lowercase hex characters. Bytes come from the platform default charset, so
     * results can differ across platforms for non-ASCII input.
     */
    public static String getHash(String val) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(val.getBytes());
            byte[] byteDigest = md.digest();
            result = Kerb5AuthHelper.byte2hex(byteDigest);
        } catch (NoSuchAlgorithmException e) {
            result = "Can't init MessageDigest";
            LOGGER.info("Can't init MessageDigest", e);
        }
        return result;
    }

    /**
     * Each byte becomes two zero-padded lowercase hex digits, for example 0x0A gives "0a" and
     * (byte)-1 gives "ff". The builder grows past its initial capacity of b.length.
     */
    public static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder(b.length);
        String stmp = "";
        int len = b.length;
        for (int n = 0; n < len; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                hs = hs.append("0").append(stmp);
            } else {
                hs = hs.append(stmp);
            }
        }
        return hs.toString();
    }

    public static void destory() {
        if (clearCacheService != null) {
            try {
                clearCacheService.shutdownNow();
            } catch (Exception e) {
                LOGGER.warn(e);
            }
        }
    }

    /**
     * Reads only the first entry returned for a null name. A missing option prints as "<NULL>",
     * for example "kdc|REALM|<NULL>".
     */
    public static String getConfKey(Configuration config) {
        if (null == config) {
            return null;
        }
        AppConfigurationEntry[] entries = config.getAppConfigurationEntry(null);
        String defaultKDC = null;
        String defaultRealm = null;
        String krb5ConfFileName = null;
        // 只取第一个entry
        for (AppConfigurationEntry entry : entries) {
            if (entry.getOptions().get("defaultKDC") != null) {
                defaultKDC = (String) entry.getOptions().get("defaultKDC");
            }
            if (entry.getOptions().get("defaultRealm") != null) {
                defaultRealm = (String) entry.getOptions().get("defaultRealm");
            }
            if (entry.getOptions().get("krb5ConfFileName") != null) {
                krb5ConfFileName = (String) entry.getOptions().get("krb5ConfFileName");
            }
            break;
        }
        return StringUtils.defaultIfEmpty(defaultKDC, "<NULL>") + "|" + StringUtils.defaultIfEmpty(defaultRealm, "<NULL>") + "|"
                + StringUtils.defaultIfEmpty(krb5ConfFileName, "<NULL>");
    }
}
