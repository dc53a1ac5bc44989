package cloud.ixlalor.gateway.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务实例，作为实例的元数据保存在注册中心
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceInstance {

    /**
     * 实例ID，为 IP:PORT
     */
    private String serviceInstanceId;

    private String ip;

    private int port;

    /**
     * 注册时间
     */
    private long registerTime;
}
