package cloud.ixlalor.base.result;

/**
 * @Description: Response
 */
public interface Response {

    void setStatus(ResponseStatus status);

    ResponseStatus getStatus();

    /**
     * The payload is an untyped Object, so readers must cast it back.
     */
    void setPayload(Object payload);

    Object getPayload();

}
