package org.apache.dubbo.dap.sgp.protocol.restful.consumer;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.message.Message;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor.MonitorInInterceptor;
import org.apache.dubbo.dap.sgp.protocol.restful.consumer.monitor.MonitorOutInterceptor;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulProtocol;

public class GeneralRESTfulProtocol extends RESTfulProtocol
{

    private Interceptor<? extends Message> monitorInInterceptor = new MonitorInInterceptor();
    private Interceptor<? extends Message> monitorOutInterceptor = new MonitorOutInterceptor();
  
    @Override
    protected <T> T createConsumerProxy(Class<T> serviceType, URL url)
    {
        // Consumers of this protocol speak only GeneralRequestItf; any other interface is refused.
        if (serviceType != GeneralRequestItf.class)
        {
            throw new IllegalStateException(GeneralRESTfulProtocol.class.getName()
                            + " can only be used with "
                            + GeneralRequestItf.class.getName());
        }
        T ref = (T)new GeneralRESTfulConsumer(url);
        
        ClientConfiguration conf = WebClient.getConfig(ref);
        HTTPClientPolicy policy = conf.getHttpConduit()
                .getClient();
        // The HTTP conduit follows redirect responses itself instead of returning them to the
        // caller.
        policy.setAutoRedirect(true);

        // Every consumer this protocol creates shares the same interceptor instances.
        conf.getInInterceptors().add(this.monitorInInterceptor);
        conf.getOutInterceptors().add(this.monitorOutInterceptor);
        return ref;
    }

}
