package org.apache.dubbo.mw.sgp.security.authority;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles of a service from container.auth_info (PostgreSQL activitidb, started by .ci/run) against the groups of
 * OS users made here (as root, like CI).
 */
class AuthorityCheckTest {
    private static final String[][] DB = {{"dbservice.floatip.port", "localhost:5432"},
        {"dbservice.username", "postgres"}, {"dbservice.password", "postgres"}};
    private static boolean madeSupergroup;

    @BeforeAll
    static void setUp() throws Exception {
        for (String[] kv : DB) {
            // A value already given (for example with -D) is kept; the default is set only when
            // the property is absent, and sql below reads these same properties.
            System.setProperty(kv[0], System.getProperty(kv[0], kv[1]));
        }
        // The schema script runs first so the table exists. Rows left by an earlier run are then
        // removed before the two service rows are inserted; the groups in user_names are separated
        // by ';'.
        sql(new String(read(), StandardCharsets.UTF_8)
            + ";DELETE FROM container.auth_info WHERE service_name LIKE '/sgpt.%'"
            + ";INSERT INTO container.auth_info VALUES ('/sgpt.open', 'nobody;sgpt_ops'), ('/sgpt.closed', 'nobody')");
        // groupadd exits non-zero when supergroup already exists, and only a group made here is
        // deleted in tearDown.
        madeSupergroup = sh("groupadd supergroup") == 0;
        sh("groupadd sgpt_ops; useradd -M -G sgpt_ops sgpt_alice; useradd -M -G supergroup sgpt_root");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The commands are joined with ';' so each one runs even when an earlier one fails.
        sh("userdel sgpt_alice; userdel sgpt_root; groupdel sgpt_ops" + (madeSupergroup ? "; groupdel supergroup" : ""));
        sql("DELETE FROM container.auth_info WHERE service_name LIKE '/sgpt.%'");
        AuthorityCheckHelper.destroy();
    }

    @Test
    void userPassesOnlyWithAnAuthorisedGroupOrSupergroup() throws Exception {
        AuthorityCheck check = AuthorityCheck.getInstence();
        assertTrue(check.isAuthorized("sgpt_alice", "/sgpt.open", false));
        assertFalse(check.isAuthorized("sgpt_alice", "/sgpt.closed", false));
        assertFalse(check.isAuthorized("sgpt_alice", "/sgpt.unknown", false), "a service without a row allows none");
        assertTrue(check.isAuthorized("sgpt_root", "/sgpt.closed", false));
        // A user the OS does not know makes the check throw instead of answering false.
        assertThrows(AuthorityCheckException.class, () -> check.isAuthorized("sgpt_nosuchuser", "/sgpt.open", false));

        // a grant made later is seen only when an update is asked for (the provider asks after a refusal)
        sql("UPDATE container.auth_info SET user_names = 'sgpt_ops' WHERE service_name = '/sgpt.closed'");
        // Without asking for an update, the roles already loaded still refuse.
        assertFalse(check.isAuthorized("sgpt_alice", "/sgpt.closed", false));
        // With the interval at zero, the update asked for on the next call is not held back.
        AuthorityCheckHelper.UPDATE_INTERVAL = 0;
        assertTrue(check.isAuthorized("sgpt_alice", "/sgpt.closed", true));
    }

    private static byte[] read() throws Exception {
        try (InputStream in = AuthorityCheckHelper.class.getResourceAsStream("auth_info.sql")) {
            return in.readAllBytes();
        }
    }

    private static void sql(String statements) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + System.getProperty(DB[0][0])
            + "/activitidb", System.getProperty(DB[1][0]), System.getProperty(DB[2][0]));
             Statement st = c.createStatement()) {
            st.execute(statements);
        }
    }

    private static int sh(String cmd) throws Exception {
        return new ProcessBuilder("bash", "-c", cmd).inheritIO().start().waitFor();
    }
}
