package org.apache.dubbo.mw.sgp.protocol.restful;

import org.apache.cxf.jaxrs.impl.HttpHeadersImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.rpc.RpcContext;

public class RESTfulReceiveInterceptor extends AbstractPhaseInterceptor<Message> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RESTfulReceiveInterceptor.class);

    public RESTfulReceiveInterceptor() {
        // Runs in CXF's "receive" phase, before the request body is read.
        super("receive");
    }

    @Override
    public void handleMessage(Message message) {
        HttpHeadersImpl headers = new HttpHeadersImpl(message);
        String customString = headers.getHeaderString(RESTfulConstants.CUSTOM_PARAMETER_KEY);
        LOGGER.debug(RESTfulConstants.CUSTOM_PARAMETER_KEY + ":" + customString);
        // When the header is missing, the null string is stored as the attachment value.
        RpcContext.getContext().setAttachment(RESTfulConstants.CUSTOM_PARAMETER_KEY, customString);

    }
}
