package examples.sgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.ws.rs.core.Response;

import org.apache.dubbo.dap.sgp.protocol.restful.consumer.dispatcher.RESTfulDispatcher;
import org.apache.dubbo.dap.sgp.protocol.restful.provider.ProviderTools;
import org.apache.dubbo.dap.sgp.protocol.servlet.RESTfulDispatcherServlet;
import org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools;
import org.apache.dubbo.registry.support.AbstractRegistryFactory;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The example's features, in one ZooKeeper and one Tomcat started on free ports. In order: the typed references come
 * first, as the general consumer (RESTfulDispatcher) replaces protocol restful for the references made after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SgpExampleTest {

    @BeforeAll
    static void start() throws Exception {
        // Empty settings give free ports for both ZooKeeper and HTTP.
        SgpLauncher.start(new Properties());
    }

    @AfterAll
    static void stop() throws Exception {
        SgpLauncher.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) {
            Thread.sleep(200);
        }
    }

    private static boolean answers(HelloService service) {
        try {
            return "hello eve from version 1.0.0".equals(service.hello("eve"));
        } catch (RpcException e) {
            return false;
        }
    }

    @Test
    @Order(1)
    void typedReferenceCallsTheServiceOverRestful() {
        assertEquals("hello alice from version 1.0.0", SgpCommands.typed("helloRef").hello("alice"));
    }

    @Test
    @Order(2)
    void unexportedServicesAreGoneUntilExportedAgain() throws Exception {
        HelloService hello = SgpCommands.typed("helloRef");
        ProviderTools.unexportServices();
        // The reference stops answering only once the unexport has reached it, so the test waits
        // before asserting the failure.
        waitFor(() -> !answers(hello));
        assertThrows(RpcException.class, () -> hello.hello("eve"));

        ProviderTools.exportServices();
        waitFor(() -> answers(hello));
    }

    @Test
    @Order(3)
    void routerParameterPicksTheVersionTheSelectorChooses() throws Exception {
        SgpCommands.route("bob");
        HelloService anyVersion = SgpCommands.typed("helloAnyRef");
        // The routing change reaches the consumer after a while; wait for the first 2.0.0 answer
        // before asserting.
        waitFor(() -> anyVersion.hello("bob").endsWith("2.0.0"));
        // Several rounds, so an answer picked at random would show up.
        for (int i = 0; i < 5; i++) {
            assertEquals("hello bob from version 2.0.0", anyVersion.hello("bob"));
            assertEquals("hello alice from version 1.0.0", anyVersion.hello("alice"));
        }
    }

    @Test
    @Order(4)
    void generalRequestIsAnsweredAndReportedToTheMonitorFilter() throws Exception {
        // The collector is cleared so only this request's statistics are counted.
        RecordingMonitorFactory.COLLECTED.clear();
        Response response = SgpCommands.consumers().getConsumerReference(SgpCommands.SERVICE, "2.0.0")
                .request(SgpCommands.request("carol", "2.0.0"));

        assertEquals(200, response.getStatus());
        assertEquals("hello carol from version 2.0.0", response.readEntity(String.class));
        assertEquals("GET:/hello/{name}", RESTfulDispatcher.parseMethodPath(SgpCommands.request("carol", "2.0.0"), "2.0.0"));
        // Dubbo's MonitorFilter collects the call, and MonitorInInterceptor reports it once the answer is in
        long reported = RecordingMonitorFactory.COLLECTED.stream()
                .filter(statistics -> "request".equals(statistics.getParameter("method"))).count();
        assertEquals(2, reported);
    }

    @Test
    @Order(5)
    void asyncGeneralRequestIsAnsweredThroughItsCallback() throws Exception {
        assertEquals("hello dave from version 1.0.0", SgpCommands.async("dave", "1.0.0").get(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(6)
    void generalConsumerCountsTheProviderInstancesOfAVersion() throws Exception {
        assertEquals(1, SgpCommands.consumers().getProviderInstanceNumber(SgpCommands.SERVICE, "1.0.0"));
        // "*" counts every version, here one instance each of 1.0.0 and 2.0.0.
        assertEquals(2, SgpCommands.consumers().getProviderInstanceNumber(SgpCommands.SERVICE, "*"));
    }

    @Test
    @Order(7)
    void registryIsUnhealthyWhileZooKeeperIsDown() throws Exception {
        assertTrue(ProviderTools.isRegistryHealthy());
        SgpLauncher.stopZooKeeper();
        waitFor(() -> !ProviderTools.isRegistryHealthy());
        // The restart keeps the data folder, so the clients' sessions survive it.
        SgpLauncher.startZooKeeper();
        waitFor(ProviderTools::isRegistryHealthy);
    }

    @Test
    @Order(8)
    void contextDestroyStopsSgpDubboAndTheGeneralConsumer() throws Exception {
        // This test runs last because it stops everything; the stop in @AfterAll then finds
        // nothing left to stop.
        SgpLauncher.stop();

        assertTrue(ServletTools.isShutDown());
        assertTrue(RESTfulDispatcherServlet.isDestroyed());
        assertTrue(AbstractRegistryFactory.getRegistries().isEmpty());
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> "RefreshConsumerWorker".equals(thread.getName())));
        // Nothing listens on the HTTP port any more, so opening the URL throws.
        assertThrows(IOException.class, () -> new URL(SgpLauncher.serviceUrl("1.0.0", "eve")).openStream().close());
    }
}
