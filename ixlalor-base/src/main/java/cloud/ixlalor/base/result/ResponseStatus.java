package cloud.ixlalor.base.result;

public interface ResponseStatus {

    /**
     * The code is a boxed Integer that may be null, so compare it with equals.
     */
    void setCode(Integer code);

    Integer getCode();

    void setMessage(String message);

    String getMessage();

}
