package org.apache.dubbo.mw.sgp.security.kerb5;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;

/**
 * On the consumer side, caches the Authorization value after a 200 response and evicts it after a
 * 401.
 */
public class Kerb5AuthConsumerInInterceptor extends AbstractPhaseInterceptor<Message> {
  private static final Logger LOGGER = LoggerFactory.getLogger(Kerb5AuthConsumerInInterceptor.class);

  public Kerb5AuthConsumerInInterceptor() {
    super(Phase.UNMARSHAL);
  }

  @SuppressWarnings("unchecked")
  public void handleMessage(Message message) {
    Object responseCode = message.getExchange().get(Message.RESPONSE_CODE);
    // A missing or non-Integer response code leaves the cache untouched.
    if (responseCode != null && responseCode instanceof Integer) {
      Integer iRespCode = (Integer) responseCode;
      String cacheUrlKey =
          (String) message.getExchange().get(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEKEY);
      ConcurrentMap<String, String> authValueCache =
          (ConcurrentMap<String, String>) message.getExchange().get(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEMAP);
      if (HttpURLConnection.HTTP_OK == iRespCode) {
        Object oAuthValue = message.getExchange().get(RESTfulConstants.CONSUMER_AUTHVALUE_CACHEVALUE);
        if (oAuthValue != null) {
          String sAuthValue = (String) oAuthValue;
          // Only a value that led to an HTTP 200 is cached, overwriting any earlier value for the
          // same key.
          authValueCache.put(cacheUrlKey, sAuthValue);
          // Only a hash of the header value is logged, never the value itself.
          LOGGER.info("cacheUrlKey:" + cacheUrlKey + " be cache. authHead:" + Kerb5AuthHelper.getHash(sAuthValue));
        }
      } else if (HttpURLConnection.HTTP_UNAUTHORIZED == iRespCode) {
        LOGGER.info("happen HTTP_UNAUTHORIZED(" + HttpURLConnection.HTTP_UNAUTHORIZED + ") in cacheUrlKey:"
            + cacheUrlKey + ", try to remove cache.");
        if (authValueCache.containsKey(cacheUrlKey)) {
          String sFailAuthValue = getAuthValue(message);
          // The two-argument remove drops the entry only while it still holds the value that just
          // failed, so a newer value cached by another thread stays.
          if (authValueCache.remove(cacheUrlKey, sFailAuthValue)) {
            LOGGER.info("remove cache sucess. cacheUrlKey:"
                + cacheUrlKey
                + ", sFailAuthValue:"
                + Kerb5AuthHelper.getHash(sFailAuthValue));
          } else {
            LOGGER.info("maybe another thread already remove this fail authValue. cacheUrlKey:"
                + cacheUrlKey
                + ", sFailAuthValue:"
                + Kerb5AuthHelper.getHash(sFailAuthValue));
          }
        }
      }
    }
  }

  @SuppressWarnings("rawtypes")
  private static String getAuthValue(Message message) {
    String authValue = null;
    Object oFailHttpHeader = message.getExchange().get(Message.PROTOCOL_HEADERS);
    if (oFailHttpHeader == null) {
      return authValue;
    }

    MetadataMap failHttpHeader = (MetadataMap) oFailHttpHeader;
    Object oAuthList = failHttpHeader.get("Authorization");
    if (oAuthList == null) {
      return authValue;
    }
    List authList = (List) oAuthList;
    // The first non-null Authorization value is used; a header without one yields null.
    for (Object obj : authList) {
      if (obj != null) {
        authValue = (String) obj;
        break;
      }
    }
    return authValue;
  }
}
