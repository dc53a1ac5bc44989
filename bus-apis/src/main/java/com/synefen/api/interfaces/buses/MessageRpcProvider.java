package com.synefen.api.interfaces.buses;

import com.synefen.api.interfaces.buses.requests.MessageRequest;

/**
 * 消息提供者接口
 *
 */
public interface MessageRpcProvider {
    /**
     * 分发消息
     */
    void dispatch(MessageRequest request);
}
