package com.synefen.bus.domains.components;

import java.util.Map;

import sms.gateway.SmsGateway;

/**
 * 消息提供者: 把短信交给短信网关
 *
 */
public class MessageProvider {
    private final SmsGateway smsGateway;

    public MessageProvider(SmsGateway smsGateway) {
        this.smsGateway = smsGateway;
    }

    /**
     * Params go to the gateway unchanged; the message type is not seen here.
     */
    public void execute(Map<String, String> params) {
        smsGateway.send(params);
    }
}
