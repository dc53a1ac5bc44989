package cloud.ixlalor.base;

/**
 * @Description: 网关统一异常
 */
public class IxlalorException extends RuntimeException {

    /**
     * The message joins code and text, e.g. code 1001 with message "bad" gives "1001: bad".
     */
    public IxlalorException(ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage());
    }

    public IxlalorException(Throwable cause) {
        super(cause);
    }
}
