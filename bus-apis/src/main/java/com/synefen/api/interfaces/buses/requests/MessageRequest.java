package com.synefen.api.interfaces.buses.requests;

import com.synefen.api.interfaces.buses.enums.MessageType;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 消息请求
 *
 */
@Getter
@Setter
public class MessageRequest implements Serializable {
    /**
     * 消息类型
     */
    private MessageType messageType;
    /**
     * 消息参数
     */
    private Map<String, String> params;
}
