/*
 * main exports GreetingServiceImpl on a free loopback port, then builds two direct references to
 * that same port, each with its own id. It wraps them in a RefgroupConfig and calls greet through
 * the proxy returned by group.get(). The export has to come first so the direct URLs find a
 * listener. Teardown runs in reverse: destroy the group, unexport the service, then exit.
 */
package examples.refgroup;

import java.util.Arrays;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RefgroupConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.common.utils.NetUtils;

/**
 * Exports a small Dubbo service on this machine (no registry), groups two direct references to it
 * with RefgroupConfig and prints the result of a call through the group's proxy.
 */
public class RefgroupExample {

    public interface GreetingService {
        String greet(String name);
    }

    public static class GreetingServiceImpl implements GreetingService {
        public String greet(String name) {
            return "hello " + name;
        }
    }

    public static void main(String[] args) {
        ApplicationConfig application = new ApplicationConfig("refgroup-example");
        // The port is picked at run time, and both the export and the reference URLs use it.
        int port = NetUtils.getAvailablePort();

        ServiceConfig<GreetingService> service = new ServiceConfig<>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(new GreetingServiceImpl());
        service.export();

        RefgroupConfig<GreetingService> group = new RefgroupConfig<>();
        group.setReferenceConfigs(Arrays.asList(reference("first", application, port), reference("second", application, port)));
        // With GreetingServiceImpl this prints "hello refgroup".
        System.out.println(group.get().greet("refgroup"));

        group.destroy();
        service.unexport();
        // System.exit ends the process even if Dubbo left threads running.
        System.exit(0);
    }

    private static ReferenceConfig<GreetingService> reference(String id, ApplicationConfig application, int port) {
        ReferenceConfig<GreetingService> reference = new ReferenceConfig<>();
        reference.setId(id);
        reference.setApplication(application);
        reference.setInterface(GreetingService.class);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        return reference;
    }
}
