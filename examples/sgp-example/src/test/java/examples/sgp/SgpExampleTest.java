package examples.sgp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/** The example's jobs, in one ZooKeeper and one Tomcat started on free ports. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class SgpExampleTest {

    @BeforeAll
    static void start() throws Exception {
        SgpLauncher.start(new Properties());
    }

    @AfterAll
    static void stop() throws Exception {
        SgpLauncher.stop();
    }

    private static HelloService typed(String beanName) {
        return SgpLauncher.getContext().getBean(beanName, HelloService.class);
    }

    @Test
    @Order(1)
    void typedReferenceCallsTheServiceOverRestful() {
        assertEquals("hello alice from version 1.0.0", typed("helloRef").hello("alice"));
    }
}
