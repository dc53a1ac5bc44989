package cloud.ixlalor.base;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 错误码
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorCode {

    /**
     * 错误码
     */
    private Integer code;

    /**
     * 错误提示
     */
    private String message;
}
