package org.apache.dubbo.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.apache.dubbo.common.utils.NetUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RefgroupConfigTest {

    public interface Echo {
        String echo(String text);
    }

    public static class EchoImpl implements Echo {
        public String echo(String text) {
            return "echo:" + text;
        }
    }

    /**
     * Shared by the provider and by every reference the tests build.
     */
    private static final ApplicationConfig application = new ApplicationConfig("refgroup-test");
    private static ServiceConfig<Echo> service;
    private static int port;

    @BeforeAll
    static void export() {
        port = NetUtils.getAvailablePort();
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        service = new ServiceConfig<>();
        service.setApplication(application);
        // No registry is used; references reach the provider only through the direct URL set in
        // reference().
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(Echo.class);
        service.setRef(new EchoImpl());
        service.export();
    }

    @AfterAll
    static void unexport() {
        service.unexport();
    }

    private static <T> ReferenceConfig<T> reference(String id, Class<T> type, String version) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setId(id);
        reference.setApplication(application);
        reference.setInterface(type);
        reference.setVersion(version);
        // Direct URL to the provider exported in export(), so no registry lookup is involved.
        reference.setUrl("dubbo://127.0.0.1:" + port);
        return reference;
    }

    @Test
    void proxyCallsReachTheGroupedServicesUntilDestroyed() {
        RefgroupConfig<Echo> group = new RefgroupConfig<>();
        // Both references lead to the same provider and agree on interface and version, so get()
        // succeeds.
        group.setReferenceConfigs(Arrays.asList(reference("a", Echo.class, null), reference("b", Echo.class, null)));
        Echo echo = group.get();
        assertEquals("echo:1", echo.echo("1"));
        assertEquals("echo:2", echo.echo("2"));
        group.destroy();
        // After destroy() the group no longer hands out a proxy.
        assertThrows(IllegalStateException.class, group::get);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void refusesReferencesWithAnotherInterfaceOrVersion() {
        // Raw type, so references to Echo and to Runnable can be put into one group.
        RefgroupConfig interfaces = new RefgroupConfig();
        interfaces.setReferenceConfigs(Arrays.asList(reference("a", Echo.class, null), reference("r", Runnable.class, null)));
        IllegalStateException e = assertThrows(IllegalStateException.class, interfaces::get);
        // The message has to name the conflicting reference by its id, here r.
        assertTrue(e.getMessage().contains("conflict interface") && e.getMessage().contains("id=r"), e.getMessage());

        RefgroupConfig<Echo> versions = new RefgroupConfig<>();
        versions.setReferenceConfigs(Arrays.asList(reference("a", Echo.class, "1.0"), reference("v", Echo.class, "2.0")));
        e = assertThrows(IllegalStateException.class, versions::get);
        assertTrue(e.getMessage().contains("conflict version") && e.getMessage().contains("id=v"), e.getMessage());
    }
}
