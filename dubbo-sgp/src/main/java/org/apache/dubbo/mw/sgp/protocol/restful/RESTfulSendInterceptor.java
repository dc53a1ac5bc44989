package org.apache.dubbo.mw.sgp.protocol.restful;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.dubbo.common.utils.NetUtils;
import org.apache.dubbo.rpc.RpcContext;

/**
 * CXF interceptor registered in the "setup" phase. It copies values from the current Dubbo
 * RpcContext into the outgoing protocol headers.
 */
public class RESTfulSendInterceptor extends AbstractPhaseInterceptor<Message> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RESTfulSendInterceptor.class);

    private Class threadCacheClz;

    private Method getSeqIdMethod;

    /**
     * The sequence-id getter is looked up once, by reflection. If the class or method cannot be
     * resolved, both fields stay null and the custom header is never sent.
     */
    public RESTfulSendInterceptor() {
        super("setup");

        try {
            threadCacheClz = Class.forName("com.huawei.dap.util.cache.ThreadCache");
            getSeqIdMethod = threadCacheClz.getMethod("getSeqId");
        } catch (Throwable e) {
            threadCacheClz = null;
            getSeqIdMethod = null;
            LOGGER.info("Can't get com.huawei.dap.util.cache.ThreadCache.get(). cause: " + e.getMessage());
        }

    }

    @Override
    public void handleMessage(Message message) {
        String systemString = RpcContext.getContext().getAttachment(RESTfulConstants.SYSTEM_PARAMETER_KEY);
        // The header is added only when the RPC attachment exists. A missing attachment leaves the
        // header out instead of sending an empty value.
        if (systemString != null) {
            Map<String, List> headers = (Map<String, List>) message.get(Message.PROTOCOL_HEADERS);
            headers.put(RESTfulConstants.SYSTEM_PARAMETER_KEY, Collections.singletonList(systemString));
            LOGGER.debug(RESTfulConstants.SYSTEM_PARAMETER_KEY + ":" + systemString);
        }

        String customString = null;
        if (threadCacheClz != null && getSeqIdMethod != null) {
            try {
                // getSeqId takes no arguments. Any failure, including a non-String result failing
                // the cast, is only logged at debug and the header is skipped.
                Object customObj = getSeqIdMethod.invoke(threadCacheClz);
                if (customObj != null) customString = (String) customObj;
            } catch (Throwable e) {
                LOGGER.debug("Can't get messageId. cause: " + e.getMessage());
            }
        }
        if (customString != null) {
            Map<String, List> headers = (Map<String, List>) message.get(Message.PROTOCOL_HEADERS);
            headers.put(RESTfulConstants.CUSTOM_PARAMETER_KEY, Collections.singletonList(customString));
            LOGGER.debug(RESTfulConstants.CUSTOM_PARAMETER_KEY + ":" + customString);
        }

        // PROTOCOL_HEADERS must already be set on the message, because this header map is written
        // to unconditionally.
        Map<String, List> headers = (Map<String, List>) message.get(Message.PROTOCOL_HEADERS);
        List<String> localHost = Collections.singletonList(NetUtils.getLocalHost());
        headers.put(RESTfulConstants.CLIENT_HOST_PARAMETER_KEY, localHost);

        // The SDK client marker is sent only when no "auth_password" header is present.
        if(!headers.containsKey("auth_password")) {
            headers.put(RESTfulConstants.SDK_CLIENT_KEY, Collections.singletonList("true"));
        }
    }

}
