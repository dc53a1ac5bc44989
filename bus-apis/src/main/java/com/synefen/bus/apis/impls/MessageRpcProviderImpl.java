package com.synefen.bus.apis.impls;

import com.synefen.Infrastructures.exceptions.NotSupportTenantException;
import com.synefen.api.interfaces.buses.MessageRpcProvider;
import com.synefen.api.interfaces.buses.enums.MessageType;
import com.synefen.api.interfaces.buses.requests.MessageRequest;
import com.synefen.bus.domains.components.MessageProvider;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * 消息提供者接口实现
 *
 */
@DubboService(version = "1.0.0", validation = "true", timeout = 120000, retries = 0)
public class MessageRpcProviderImpl implements MessageRpcProvider {
    private final MessageProvider messageProvider;

    public MessageRpcProviderImpl(MessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    @Override
    public void dispatch(MessageRequest request) {
        // Only SMS requests are dispatched; any other type throws NotSupportTenantException before
        // the provider runs.
        if (request.getMessageType() != MessageType.SMS) {
            throw new NotSupportTenantException("不支持该协议");
        }
        // Only the params are forwarded; the provider never sees the message type.
        messageProvider.execute(request.getParams());
    }
}
