package cloud.ixlalor.base.def;

/**
 * @Description: 返回常量
 */
public class Const {

    /**
     * These codes equal SUCCESS and INTERNAL_SERVER_ERROR in GlobalErrorCodeConstants, but the
     * messages differ.
     */
    public static final Integer DEFAULT_SUCCESS_CODE = 0;

    public static final String DEFAULT_SUCCESS_MESSAGE = "ok";

    public static final Integer DEFAULT_ERROR_CODE = 1;

    public static final String DEFAULT_ERROR_MESSAGE = "error";
}
