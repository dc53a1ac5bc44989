package org.apache.dubbo.mw.sgp.security.kerb5;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import org.apache.cxf.common.util.Base64Exception;
import org.apache.cxf.common.util.Base64Utility;
import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.jaxrs.security.KerberosAuthenticationFilter;
import org.apache.cxf.jaxrs.utils.ExceptionUtils;
import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Message;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheck;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckException;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckHelper;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Validates the Kerberos ticket in the Authorization header, then checks service authorization. A
 * (user, header) pair that passes is cached with the time it was first accepted, so repeats skip
 * ticket validation. Authorization is still checked on every request.
 */
public class Kerb5AuthProviderInFilter extends KerberosAuthenticationFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(Kerb5AuthProviderInFilter.class);
    private static final String NEGOTIATE_SCHEME = "Negotiate";
    private static final int AUTHORIZATION_SECTION_NUM = 2;
    // OID for Kerberos 5 V5 mechanism: "1.2.840.113554.1.2.2"
    private static final String KERBEROS_OID = "1.2.840.113554.1.2.2";
    String principalName = null;
    String keytabFile = null;
    String krb5confPath = null;

    private Configuration loginConfig;
    private String loginContextName = "";
    private CallbackHandler callbackHandler;
    private Subject serviceSubject;
    private ConcurrentMap<String, Date> authValueCache = new ConcurrentHashMap<>();

    private static Response getFaultResponse() {
        return JAXRSUtils.toResponseBuilder(401).header("WWW-Authenticate", NEGOTIATE_SCHEME).build();
    }

    /**
     * Entries dated before thresholdDate are removed. remove(key, value) skips an entry whose date
     * changed meanwhile. Iterating a ConcurrentHashMap while removing does not throw.
     */
    public void sweep(Date thresholdDate) {
        LOGGER.info("start clean old cache in Kerb5AuthProviderInFilter.consumerAuthValueCache, start.size:"
                + authValueCache.size());
        for (Map.Entry<String, Date> oneCache : authValueCache.entrySet()) {
            Date birthday = oneCache.getValue();
            if (birthday != null) {
                if (birthday.before(thresholdDate)) {
                    LOGGER.info("try to remove key[" + Kerb5AuthHelper.getHash(oneCache.getKey()) + "] ,value["
                            + oneCache.getValue() + "]");
                    boolean removeResult = authValueCache.remove(oneCache.getKey(), oneCache.getValue());
                    if (!removeResult) {
                        LOGGER.info("before remove key[" + Kerb5AuthHelper.getHash(oneCache.getKey()) + "] ,value["
                                + oneCache.getValue() + "], the value have change.");
                    }
                }
            } else {
                authValueCache.remove(oneCache.getKey());
            }
        }
        LOGGER.info("end clean old cache in Kerb5AuthProviderInFilter.consumerAuthValueCache, end.size:"
                + authValueCache.size());
    }

    @Override
    public void filter(ContainerRequestContext context) {
        Message m = JAXRSUtils.getCurrentMessage();
        HttpServletRequest request = (HttpServletRequest) m.get("HTTP.REQUEST");
        // request中已标记为认证过的请求直接放行
        if (Objects.equals(request.getAttribute("blu-authenticated"), Boolean.valueOf(true))) {
            return;
        }
        HttpHeadersImpl headers = new HttpHeadersImpl(m);
        String userName = getUserName(headers);
        String serviceName = getServiceName(m);

        // 无论是否来自SDK，请求都需要先进行kerb5认证，再做授权检查
        String authHead = headers.getHeaderString("Authorization");
        if (StringUtils.isEmpty(authHead)) {
            LOGGER.error("the value of 'Authorization' in the header is empty!");
            throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
        }

        // 缓存的认证结果只对认证时的用户名有效
        String authKey = getAuthKey(userName, authHead);
        if (!authValueCache.containsKey(authKey)) {
            synchronized(this) {
                // Validation is serialized per filter instance. A failure throws before put, so
                // rejected pairs are never cached.
                if (!authValueCache.containsKey(authKey)) {// 进入锁后再拿一次，进行double check
                        this.checkPermissions(m);
                        authValueCache.put(authKey, new Date());
                        LOGGER.info("authHead[" + Kerb5AuthHelper.getHash(authHead) + "] be cache");
                }
            }
        }
        checkAuthority(userName, serviceName);
    }

    static String getAuthKey(String userName, String authHead) {
        return userName + " " + authHead;
    }

    private void checkPermissions(Message m) {
        if (serviceSubject == null) {
            // Logged in once and kept for the filter's lifetime. This only runs under the filter's
            // monitor from filter().
            serviceSubject = loginAndGetSubject();
        }
        HttpHeadersImpl headers = new HttpHeadersImpl(m);
        String authHead = headers.getHeaderString("Authorization");
        byte[] serviceTicket = parseServiceTicket(authHead);

        GSSName srcName;
        try {
            GSSManager manager = GSSManager.getInstance();

            // Create a GSSName out of the server's name.
            GSSName gssService = manager.createName(getCompleteServicePrincipalName(), null);

            // Create a GSSContext as the server
            GSSContext gssContext = manager.createContext(gssService.canonicalize(new Oid(KERBEROS_OID)),
                    new Oid(KERBEROS_OID), null, GSSContext.DEFAULT_LIFETIME);

            // The serviceTicket can be considered as
            // an InputToken.

            PrivilegedExceptionAction<byte[]> action = new ValidateServiceTicketAction(gssContext, serviceTicket);

            // Runs the ticket validation as the service subject, so its keys are available to the
            // GSS context.
            Subject.doAs(serviceSubject, action);

            srcName = gssContext.getSrcName();
            if (srcName == null) {
                throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
            }
        } catch (GSSException e) {
            LOGGER.warn("GSS API exception: " + e.getMessage());
            throw ExceptionUtils.toNotAuthorizedException(e, getFaultResponse());
        } catch (PrivilegedActionException e) {
            LOGGER.warn("PrivilegedActionException: " + e.getMessage());
            throw ExceptionUtils.toNotAuthorizedException(e, getFaultResponse());
        }
        String complexUserName = srcName.toString();

        // consumer声明的名称与认证得到的名称不一致时只记录告警
        String systemString = headers.getHeaderString(RESTfulConstants.SYSTEM_PARAMETER_KEY);
        if (systemString != null && !systemString.isEmpty() && !systemString.equalsIgnoreCase(complexUserName)) {
            String msg = "consumer name:[" + systemString + "], consumer name from provider:["
                    + complexUserName + "]";
            LOGGER.warn(msg);
        }

        // 授权检查所用的用户名必须是认证得到的用户
        String userName = getUserName(headers);
        // The user-name header must equal the authenticated principal or its name before "@", for
        // example "svc" matches "svc@REALM". A missing header is rejected.
        if (userName == null || !(complexUserName.equals(userName) || complexUserName.startsWith(userName + "@"))) {
            LOGGER.warn("user name:[" + userName + "] is not the authenticated user:[" + complexUserName + "]");
            throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
        }
    }

    protected Subject loginAndGetSubject() {
        LoginContext lc;
        try {
            // Both a context name and a login config are required.
            if (StringUtils.isEmpty(this.loginContextName) || loginConfig == null) {
                LOGGER.error("LoginContext can not be initialized");
                throw new LoginException();
            }

            callbackHandler = new NameOrKeytabErrorCallback(loginConfig);

            AppConfigurationEntry[] appCfgEntryArray = loginConfig
                    .getAppConfigurationEntry(RESTfulConstants.JAAS_KERB5_PROVIDER_ENTRYNAME);
            // Reads principal, keytab and krb5.conf path from the provider entry. Without exactly
            // one entry, the fields keep their previous values.
            if (appCfgEntryArray != null && appCfgEntryArray.length == 1) {
                AppConfigurationEntry appCfgEntry = appCfgEntryArray[0];
                Map<String, ?> options = appCfgEntry.getOptions();
                principalName = (String) options.get(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY);
                keytabFile = (String) options.get(RESTfulConstants.JAAS_KERB5_KEYTABPATH_KEY);
                krb5confPath = (String) options.get(RESTfulConstants.JAAS_KERB5_CONFPATH_KEY);
            }

            lc = new LoginContext(this.loginContextName, null, callbackHandler,
                    new KerberosConfiguration(krb5confPath, keytabFile, principalName, "",
                            new KerberosConfiguration.ExtraArgs(
                                    false,
                                    true,
                                    true,
                                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, false, false)));

            lc.login();
        } catch (LoginException e) {
            LOGGER.error("Unsuccessful JAAS login for the service principal: " + e.getMessage());
            throw ExceptionUtils.toNotAuthorizedException(e, getFaultResponse());
        }
        return lc.getSubject();
    }

    private static byte[] parseServiceTicket(String authHead) {
        String authValue = parseAuthValue(authHead);

        // Obtain service ticket
        byte[] serviceTicket = getServiceTicket(authValue);
        return serviceTicket;
    }

    /**
     * 解析 "Negotiate &lt;token&gt;" 格式的Authorization头，返回token部分
     * 
     * @param authHead
     * @return
     */
    public static String parseAuthValue(String authHead) {
        // Exactly two parts split on one space are required, and the scheme is compared
        // case-insensitively. A null header or "Negotiate  abc" with two spaces is rejected with
        // 401.
        String[] authPair = split(authHead, " ");
        if (authPair.length != AUTHORIZATION_SECTION_NUM || !NEGOTIATE_SCHEME.equalsIgnoreCase(authPair[0])) {
            LOGGER.warn("Negotiate Authorization scheme is expected. but authHead is " + authHead);
            throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
        }

        return authPair[1];
    }

    private static String[] split(String str, String split) {
        if (str == null) {
            return new String[] {};
        }

        // String.split takes a regular expression, and trailing empty parts are dropped.
        return str.split(split);
    }

    private static byte[] getServiceTicket(String encodedServiceTicket) {
        try {
            return Base64Utility.decode(encodedServiceTicket);
        } catch (Base64Exception ex) {
            LOGGER.warn(ex);
            throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
        }
    }

    public void setLoginContextName(String contextName) {
        this.loginContextName = contextName;
    }

    public void setLoginConfig(Configuration loginConfig) {
        this.loginConfig = loginConfig;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public ConcurrentMap<String, Date> getAuthValueCache() {
        return authValueCache;
    }

    public void cleanAuthValueCache() {
        if (authValueCache != null) {
            authValueCache.clear();
        }
    }

    /**
     * Access is granted if either check, with false or with true, passes. Otherwise 401 is thrown.
     * On success the result is always null.
     */
    private Response checkAuthority(String userName, String serviceName) {
        Response response = null;
        boolean isAuthorized = false;
        String msg = "";
        try {
            isAuthorized = AuthorityCheck.getInstence().isAuthorized(userName, serviceName, false);
            if (!isAuthorized) {
                isAuthorized = AuthorityCheck.getInstence().isAuthorized(userName, serviceName, true);
                if (!isAuthorized) {
                    msg = "user [" + userName + "] is not authorized to use service:[" + serviceName + "]";
                }
            }
        } catch (AuthorityCheckException e) {
            // The exception's description becomes the logged message.
            msg = e.getDesc();
        }

        if (!isAuthorized) {
            LOGGER.error(msg);
            throw ExceptionUtils.toNotAuthorizedException(null, getFaultResponse());
        }
        return response;
    }

    private final String getUserName(HttpHeadersImpl headers) {
        return headers.getHeaderString(RESTfulConstants.AUTH_USERNAME);
    }

    private final String getServiceName(Message m) {
        String basePath = (String) m.get(Message.BASE_PATH);
        return AuthorityCheckHelper.getServiceName(basePath);
    }

}
