package cloud.ixlalor.base;

/**
 * @Description: 错误码常量
 */
public interface GlobalErrorCodeConstants {

    /**
     * Code 0 means success, the same value as Const.DEFAULT_SUCCESS_CODE, though the message
     * differs.
     */
    ErrorCode SUCCESS = new ErrorCode(0, "成功");

    /**
     * 系统错误
     **/
    ErrorCode INTERNAL_SERVER_ERROR = new ErrorCode(1, "系统异常");

    /**
     * 参数错误
     **/
    ErrorCode PARAM_INVALID = new ErrorCode(2, "参数解析错误");

    /**
     * 反射错误
     **/
    ErrorCode REFLECT_ERROR = new ErrorCode(3, "反射错误");


}
