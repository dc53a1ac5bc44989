package examples.gateway;

/**
 * 网关后面的 Dubbo 服务
 */
public interface HelloService {

    String hello(String name, int times);
}
