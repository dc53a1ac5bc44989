package cloud.ixlalor.gateway.dto.invoker;

import lombok.Data;

/**
 * 服务中一个方法的调用句柄，泛化调用所需的信息
 */
@Data
public class ServiceInvoker {

    /**
     * 接口全名
     */
    private String interfaceName;

    /**
     * 方法名
     */
    private String methodName;

    /**
     * 参数类型全名
     */
    private String[] parameterTypes = new String[0];

    /**
     * 服务版本
     */
    private String version;

    /**
     * 超时时间（毫秒）
     */
    private int timeout;
}
