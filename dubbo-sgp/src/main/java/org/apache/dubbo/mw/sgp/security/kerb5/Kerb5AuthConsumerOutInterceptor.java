package org.apache.dubbo.mw.sgp.security.kerb5;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.cxf.common.util.Base64Utility;
import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.jaxrs.security.KerberosAuthOutInterceptor;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;
import org.apache.dubbo.rpc.RpcException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Adds a SPNEGO Authorization header and the user-name header to outgoing requests. Header values
 * are keyed by provider host:port plus the path prefix before "/sgp", and the key map is cleared
 * whenever the login expires.
 */
public class Kerb5AuthConsumerOutInterceptor extends KerberosAuthOutInterceptor {
  private static final Logger LOGGER = LoggerFactory.getLogger(Kerb5AuthConsumerOutInterceptor.class);
  private static final String PROPERTY_USE_KERBEROS_OID = "auth.spnego.useKerberosOid";
  private static final String KERBEROS_OID = "1.2.840.113554.1.2.2";
  private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

  private Configuration loginConfig;
  private String krb5confPath;
  private String authUserName;
  private LoginContext lc;
  // end time of the current login, 0 when a new login is needed
  private AtomicLong loginEndTime = new AtomicLong();
  CallbackHandler saslClientCallbackHandler = null;

  private ConcurrentMap<String, String> authValueCache = new ConcurrentHashMap<String, String>();

  public Kerb5AuthConsumerOutInterceptor() {
    super();
  }

  public Kerb5AuthConsumerOutInterceptor(String phase) {
    super(phase);
  }

  public void handleMessage(Message message) {
    // 1.checkLogin
    checkExpiredLogin();
    // 2. build key
    URI currentURI = getCurrentURI(message);
    String cacheUrlKey = getCacheUrlKey(currentURI);
    // 3. get authValue
    Exchange messageExchange = message.getExchange();
    // This method never writes to authValueCache. A freshly built value is only placed on the
    // exchange under CONSUMER_AUTHVALUE_CACHEVALUE.
    messageExchange.put(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEKEY, cacheUrlKey);
    messageExchange.put(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEMAP, authValueCache);
    String value = authValueCache.get(cacheUrlKey);
    if (value == null) {
      // Uses the same monitor as checkExpiredLogin, so re-login and token creation never overlap
      // between threads.
      synchronized (this) {
        value = authValueCache.get(cacheUrlKey);
        if (value == null) {
          // when getAuthorization,maybe would be generate new lc.
          value = getAuthorization(getPolicy(), currentURI, message);
          messageExchange.put(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEVALUE, value);
        }
      }
    }
    // 4. set authHead to Request
    Map<String, List<String>> headers =
        CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
    if (headers == null) {
      headers = new HashMap<String, List<String>>();
      message.put(Message.PROTOCOL_HEADERS, headers);
    }
    // The value can be null, for example for a non-Negotiate policy or a failed token; the header
    // list then holds null.
    headers.put("Authorization", Collections.singletonList(value));
    headers.put(RESTfulConstants.AUTH_USERNAME, Collections.singletonList(authUserName));
  }

  /**
   * Fast path without locking. An end time of 0 or in the past enters the lock, resets the time to
   * 0 so that the next token build logs in again, and drops all cached header values.
   */
  private void checkExpiredLogin() {
    long lLocalEndTime = loginEndTime.get();
    if (lLocalEndTime != 0) {
      long now = new Date().getTime();
      if (lLocalEndTime > now) {
        return;
      }
    }

    synchronized (this) {
      // double check
      long lLocalEndTimeSyn = loginEndTime.get();
      if (lLocalEndTimeSyn != 0) {
        long now = new Date().getTime();
        if (lLocalEndTimeSyn > now) {
          return;
        }
        // set 0
        loginEndTime.set(0);
      }

      LOGGER.info("Need re login, last end time:" + new Date(lLocalEndTimeSyn)
          + ", last authValueCache.size:" + authValueCache.size());
      if (!authValueCache.isEmpty()) {
        authValueCache.clear();
      }
    }
  }

  private URI getCurrentURI(Message message) {
    try {
      return new URI((String) message.get(Message.ENDPOINT_ADDRESS));
    } catch (URISyntaxException e) {
      throw new RpcException(e);
    }
  }

  /**
   * Returns null unless the policy type is "Negotiate". Otherwise it returns "Negotiate " plus the
   * Base64 first GSS token. Login and GSS failures become RpcException.
   */
  public String getAuthorization(AuthorizationPolicy authPolicy, URI currentURI, Message message) {
    if (!"Negotiate".equals(authPolicy.getAuthorizationType())) {
      return null;
    }

    // the service principal name for the service ticket is built from the
    // actual service url.

    try {
      String spn = getCompleteServicePrincipalName(currentURI);
      Oid oid = new Oid(KERBEROS_OID);
      byte[] token = getToken(authPolicy, spn, oid, message);
      return "Negotiate " + Base64Utility.encode(token);

    } catch (LoginException e) {
      throw new RpcException(e.getMessage(), e);
    } catch (GSSException e) {
      throw new RpcException(e.getMessage(), e);
    }
  }

  @SuppressWarnings("unchecked")
  private byte[] getToken(AuthorizationPolicy authPolicy, String spn, Oid oid, Message message)
      throws GSSException, LoginException {
    AppConfigurationEntry[] appCfgEntryArray = loginConfig.getAppConfigurationEntry(RESTfulConstants.JAAS_KERB5_CONSUMER_ENTRYNAME);
    String principalName = null;
    String keytabFile = null;
    if (null != appCfgEntryArray && 1 == appCfgEntryArray.length) {
      AppConfigurationEntry appCfgEntry = appCfgEntryArray[0];
      Map<String, Object> options = (Map<String, Object>) appCfgEntry.getOptions();
      principalName = (String) options.get(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY);
      keytabFile = (String) options.get(RESTfulConstants.JAAS_KERB5_KEYTABPATH_KEY);
    }

    GSSManager manager = GSSManager.getInstance();
    GSSName serverName = manager.createName(spn, null);
    GSSCredential delegatedCred =
        (GSSCredential) message.getContextualProperty(GSSCredential.class.getName());
    // When the auth.spnego.useKerberosOid property is true, lifetime 0 is requested instead of an
    // indefinite one.
    int lifetime = GSSContext.INDEFINITE_LIFETIME;

    boolean useKerberosOid = MessageUtils.isTrue(message.getContextualProperty(PROPERTY_USE_KERBEROS_OID));
    if (useKerberosOid) {
      lifetime = 0;
    }

    GSSContext context =
        manager.createContext(serverName.canonicalize(oid), oid, delegatedCred, lifetime);

    context.requestCredDeleg(isCredDelegationRequired(message));

    // A delegated credential on the message is used directly. Passing a null policy then skips the
    // JAAS login.
    return getToken(delegatedCred == null ? authPolicy : null, context);
  }

  private byte[] getToken(AuthorizationPolicy authPolicy, GSSContext context)
      throws GSSException, LoginException {
    byte token[] = new byte[0];

    if (authPolicy == null) {
      return context.initSecContext(token, 0, token.length);
    }

    String contextName = authPolicy.getAuthorization();
    if (contextName == null) {
      contextName = "";
    }

    // With no user, no context name and no login config, the token comes from the thread's default
    // credentials.
    if (StringUtils.isEmpty(authPolicy.getUserName()) && StringUtils.isEmpty(contextName)
        && loginConfig == null) {
      return context.initSecContext(token, 0, token.length);
    }
    CallbackHandler callbackHandler = new NameOrKeytabErrorCallback(loginConfig);
    // log in again only when no valid login is held
    if (loginEndTime.longValue() == 0) {
      lc = new LoginContext(contextName, null, callbackHandler, loginConfig);
      lc.login();

      // save last login info
      Subject subject = lc.getSubject();
      loginEndTime.set(Kerb5AuthHelper.getEndTime(subject));
    }

    try {
      context = Kerb5AuthHelper.tryToGetTestGSSContext(context);

      PrivilegedExceptionAction<byte[]> action = new CreateServiceTicketAction(context, token);
      // initSecContext runs as the logged-in subject so the mechanism can find its credentials
      // there.
      token = Subject.doAs(lc.getSubject(), action);

      return token;
    } catch (PrivilegedActionException e) {
      if (e.getCause() instanceof GSSException) {
        throw ((GSSException) e.getCause());
      }
      // Causes other than GSSException are only logged, and null is returned.
      LOGGER.error("initSecContext", e);
    }

    return null;
  }

  private final class CreateServiceTicketAction implements PrivilegedExceptionAction<byte[]> {
    private final GSSContext context;
    private final byte[] token;

    private CreateServiceTicketAction(GSSContext context, byte[] token) {
      this.context = context;
      this.token = token;
    }

    public byte[] run() throws GSSException {
      return context.initSecContext(token, 0, token.length);
    }
  }

  public void setLoginConfig(Configuration config) {
    this.loginConfig = config;
  }

  public void setKrb5ConfPath(String krb5confPath) {
    this.krb5confPath = krb5confPath;
  }

  public void setAuthUserName(String authUserName) {
    this.authUserName = authUserName;
  }

  private String getCacheUrlKey(URI currentURI) {
    StringBuilder sb = new StringBuilder();
    // host and port
    sb.append(currentURI.getHost()).append(':').append(currentURI.getPort());
    // path
    String path = currentURI.getPath();
    int endIndex = path.indexOf("/sgp");
    if (endIndex == -1) {
      throw new IllegalStateException("provider url[" + currentURI.toString() + "] does not include "
          + "/sgp");
    }
    sb.append(path.substring(0, endIndex));

    return sb.toString();
  }

  public ConcurrentMap<String, String> getAuthValueCache() {
    return authValueCache;
  }

  /**
   * Clears the cache and forces a new login.
   */
  public void cleanAuthValueCache() {
    if (authValueCache != null) {
      authValueCache.clear();
    }
    // A zero end time makes the next handleMessage clear the cache again and the next token build
    // log in anew.
    loginEndTime.set(0);
  }
}
