package com.synefen.Infrastructures.exceptions;

/**
 * 不支持的租户/协议异常
 *
 */
public class NotSupportTenantException extends RuntimeException {
    /**
     * Unchecked, so dispatch can throw it without declaring it; its message reaches the consumer.
     */
    public NotSupportTenantException(String message) {
        super(message);
    }
}
