package org.apache.dubbo.mw.sgp.security.kerb5;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;

/**
 * Provider side, after Kerb5AuthProviderInFilter: a request answered 401 leaves no trace of its
 * Authorization value in the provider's cache of checked tickets, so that it is checked again next time
 * (as Kerb5AuthConsumerInInterceptor drops it on the consumer side).
 */
@Provider
public class Kerb5AuthProviderOutFilter implements ContainerResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(Kerb5AuthProviderOutFilter.class);

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // Only a 401 touches the cache. Any other status keeps the entry, so a ticket that passed
        // the check is not checked again.
        if (responseContext.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode()) {
            return;
        }
        String authHead = requestContext.getHeaderString("Authorization");
        Kerb5AuthProviderInFilter inFilter = Kerb5AuthHelper.getProviderInFilter();
        String authKey = Kerb5AuthProviderInFilter.getAuthKey(requestContext.getHeaderString(RESTfulConstants.AUTH_USERNAME), authHead);
        // A request without an Authorization header removes nothing, even though its key was still
        // built. The log shows only the getHash value of the header, never the header itself.
        if (authHead != null && inFilter != null && inFilter.getAuthValueCache().remove(authKey) != null) {
            LOGGER.info("authHead[" + Kerb5AuthHelper.getHash(authHead) + "] removed from cache after 401.");
        }
    }
}
