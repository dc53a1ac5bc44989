package org.apache.dubbo.mw.sgp.protocol.restful;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

public class RESTfulsProtocol extends RESTfulProtocol {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(RESTfulsProtocol.class);

    /**
     * Built on the first doRefer and shared by every later reference this instance creates.
     */
    private TLSClientParameters tlsClientPara;


    /**
     * Returns fresh parameters set to the "TLS" protocol; any failure is logged and rethrown as
     * IllegalStateException.
     */
    public static TLSClientParameters initTLSClientParameters() {
        FileInputStream rootCerFis = null;
        try {

            TLSClientParameters tls = new TLSClientParameters();
            tls.setSecureSocketProtocol("TLS");

            return tls;
        } catch (Exception e) {
            LOGGER.error("Service consumer need root.cer for restfuls(https), but Can't init TLS Parameters from root.cer", e);
            throw new IllegalStateException("Service consumer need root.cer for restfuls(https), but Can't init TLS Parameters from root.cer", e);
        } finally {
            if (rootCerFis != null) {
                try {
                    rootCerFis.close();
                } catch (IOException e) {
                    LOGGER.warn("Close root.cer FileInputStream error.", e);
                }
            }

        }
    }

    @Override
    public <T> T doRefer(final Class<T> serviceType, final URL url) {
        // 先获取client
        T ref = super.doRefer(serviceType, url);

        if (tlsClientPara == null) {
            tlsClientPara = initTLSClientParameters();
        }

        // super.doRefer must run first, because the HTTP conduit is read from the returned proxy,
        // which WebClient.getConfig expects to be a CXF client.
        ClientConfiguration conf = WebClient.getConfig(ref);
        HTTPConduit conduit = conf.getHttpConduit();
        conduit.setTlsClientParameters(tlsClientPara);
        return ref;
    }

    static class BlindTrustManager implements X509TrustManager {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    }

}
