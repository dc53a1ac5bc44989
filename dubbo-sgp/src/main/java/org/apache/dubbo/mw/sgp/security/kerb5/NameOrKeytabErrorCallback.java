package org.apache.dubbo.mw.sgp.security.kerb5;

import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulConstants;

/**
 * The login module asks the user only when the keytab could not be used (wrong principal name or keytab):
 * the name is answered from the login configuration, anything else (a password) is refused with the
 * principal and keytab named.
 */
public class NameOrKeytabErrorCallback implements CallbackHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NameOrKeytabErrorCallback.class);

    private final Configuration config;

    public NameOrKeytabErrorCallback(Configuration config) {
        this.config = config;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // The options are read once per call through getAppConfigurationEntry. For a
        // KerberosConfiguration, that call also sets the krb5.conf system property.
        Map<String, ?> options = getOptions();
        for (Callback callback : callbacks) {
            // A NameCallback is answered only if a principal option exists. Without one, it falls
            // through to the refusal below.
            if (callback instanceof NameCallback && options != null
                    && options.get(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY) != null) {
                ((NameCallback) callback).setName((String) options.get(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY));
                continue;
            }
            String msg = "principal name or keytab is wrong, principal["
                    + (options == null ? null : options.get(RESTfulConstants.JAAS_KERB5_PRINCIPAL_KEY))
                    + "], keytab[" + (options == null ? null : options.get(RESTfulConstants.JAAS_KERB5_KEYTABPATH_KEY))
                    + "]";
            LOGGER.error(msg);
            // The first callback that is not answered ends the call. Any NameCallbacks before it
            // have already been given the principal.
            throw new UnsupportedCallbackException(callback, msg);
        }
    }

    private Map<String, ?> getOptions() {
        if (config == null) {
            return null;
        }
        // The consumer entry name is tried before the provider one, and the first name with a
        // non-empty entry wins. A KerberosConfiguration answers the first name already.
        for (String name : new String[] {RESTfulConstants.JAAS_KERB5_CONSUMER_ENTRYNAME,
            RESTfulConstants.JAAS_KERB5_PROVIDER_ENTRYNAME}) {
            AppConfigurationEntry[] entries = config.getAppConfigurationEntry(name);
            if (entries != null && entries.length > 0) {
                return entries[0].getOptions();
            }
        }
        // This happens with a null config or when neither name has an entry. The error message
        // then shows null for both principal and keytab.
        return null;
    }
}
