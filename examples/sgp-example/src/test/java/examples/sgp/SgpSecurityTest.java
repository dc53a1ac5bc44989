package examples.sgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.cxf.message.MessageImpl;
import org.apache.dubbo.mw.sgp.security.authority.AuthorityCheckHelper;
import org.apache.dubbo.mw.sgp.security.kerb5.Kerb5AuthConsumerOutInterceptor;
import org.apache.dubbo.mw.sgp.security.kerb5.Kerb5AuthHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The example as a security container: KDC (Kerby) started here, PostgreSQL activitidb from .ci/run, OS users made
 * here (as root, like CI): sgpt_alice in group sgpt_users, authorised for service hello only; sgpt_root in supergroup.
 */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
class SgpSecurityTest {
    private static Properties settings;
    private static boolean madeSupergroup;

    @BeforeAll
    static void start() throws Exception {
        // groupadd fails when supergroup already exists, and only a group made here is deleted in
        // stop.
        madeSupergroup = sh("groupadd supergroup") == 0;
        sh("groupadd sgpt_users; useradd -M -G sgpt_users sgpt_alice; useradd -M -G supergroup sgpt_root");
        // The KDC must run before the launcher, which gets its settings; sql also reads the
        // database settings from them.
        settings = SgpSecurity.startKdc(new File("target/kdc"), "sgpt_alice", "sgpt_root");
        String schema;
        try (InputStream in = AuthorityCheckHelper.class.getResourceAsStream("auth_info.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Reset both rows: hello is open to sgpt_users, and hello-closed names no group of the
        // test users.
        sql(schema + ";DELETE FROM container.auth_info WHERE service_name IN ('/hello', '/hello-closed')"
            + ";INSERT INTO container.auth_info VALUES ('/hello', 'sgpt_users'), ('/hello-closed', 'nobody')");
        SgpLauncher.start(settings);
    }

    @AfterAll
    static void stop() throws Exception {
        // Tomcat stops first, while the KDC and the rows it may still use are present.
        SgpLauncher.stop();
        SgpSecurity.stopKdc();
        sql("DELETE FROM container.auth_info WHERE service_name IN ('/hello', '/hello-closed')");
        sh("userdel sgpt_alice; userdel sgpt_root; groupdel sgpt_users" + (madeSupergroup ? "; groupdel supergroup" : ""));
    }

    @Test
    void consumerWithKeytabInAnAuthorisedGroupGetsTheAnswer() {
        assertEquals("hello kim from version 1.0.0", SgpSecurity.consumer("sgpt_alice", "").hello("kim"));
    }

    @Test
    void serviceNotAuthorisingTheUsersGroupsRefusesHimButNotSupergroup() {
        RuntimeException refused = assertThrows(RuntimeException.class,
            () -> SgpSecurity.consumer("sgpt_alice", "closed").hello("kim"));
        // The refusal reaches the consumer as a RuntimeException whose message carries the HTTP
        // status.
        assertTrue(refused.getMessage().contains("HTTP 401"), refused.getMessage());
        assertEquals("hello kim from version 1.0.0", SgpSecurity.consumer("sgpt_root", "closed").hello("kim"));
    }

    @Test
    void sdkRequestWithoutTicketOrWithABadOneIsRefused() throws Exception {
        String url = SgpLauncher.serviceUrl("1.0.0", "kim");
        assertEquals(401, SgpSecurity.sdkStatus(url, null));
        // A Negotiate header whose token is not a ticket from this KDC.
        assertEquals(401, SgpSecurity.sdkStatus(url, "Negotiate YWJjZGVm"));
    }

    @Test
    void aRequestIsServedOnlyAsTheUserWhoseTicketItCarries() throws Exception {
        String closed = SgpLauncher.serviceUrl("1.0.0", "kim").replace("/hello/1.0.0/", "/hello-closed/1.0.0/");
        // not made as an SDK, naming a user of supergroup
        assertEquals(401, SgpSecurity.status(closed, Map.of("auth_username", "sgpt_root")));
        // This first call creates alice's consumer interceptor, which the map lookup below needs.
        SgpSecurity.consumer("sgpt_alice", "").hello("kim");
        Kerb5AuthConsumerOutInterceptor alice = Kerb5AuthHelper.getConsumerOutInterceptorMap().get("sgpt_alice");
        // Alice's own valid ticket, sent with root's name, is still refused: the user is taken
        // from the ticket.
        String ticket = alice.getAuthorization(alice.getPolicy(), new URI(closed), new MessageImpl());
        assertEquals(401, SgpSecurity.status(closed, Map.of("auth_username", "sgpt_root", "Authorization", ticket)));
    }

    private static void sql(String statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://"
            + settings.getProperty("dbservice.floatip.port") + "/activitidb",
            settings.getProperty("dbservice.username"), settings.getProperty("dbservice.password"));
             Statement st = c.createStatement()) {
            st.execute(statements);
        }
    }

    private static int sh(String cmd) throws Exception {
        return new ProcessBuilder("bash", "-c", cmd).inheritIO().start().waitFor();
    }
}
