package cloud.ixlalor.base;

import cloud.ixlalor.base.def.Const;

import lombok.Getter;

/**
 * @Description: 统一返回结果
 */
@Getter
public class Result<T> {

    private final Integer code;

    private final String message;

    /**
     * This is not final so that ok() can set it after calling the two-argument constructor.
     */
    private T data;

    public Result(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>(Const.DEFAULT_SUCCESS_CODE, Const.DEFAULT_SUCCESS_MESSAGE);
        result.data = data;
        return result;
    }
}
