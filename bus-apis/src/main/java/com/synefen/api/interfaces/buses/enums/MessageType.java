package com.synefen.api.interfaces.buses.enums;

/**
 * 消息类型
 *
 */
public enum MessageType {
    /**
     * 短信
     */
    SMS,
    /**
     * 邮件
     */
    EMAIL
}
