package examples.sgp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The sgp-example as a security container: a Kerberos KDC (Apache Kerby) on a free port of this machine, with the
 * provider's principal and the users' principals, whose keytabs and krb5.conf it writes into a folder; the container
 * settings that make dubbo-sgp protect the services (Kerberos, then the authority check against container.auth_info
 * in PostgreSQL); typed consumers that log in as a user from its keytab; requests made as an SDK.
 */
public final class SgpSecurity {

    /** The provider's principal, dubbo-sgp's default.user.principal. */
    public static final String PROVIDER = "sgp";

    private static SimpleKdcServer kdc;

    private static File folder;

    private SgpSecurity() {
    }

    /** Starts the KDC in dir with PROVIDER and the users (keytab NAME.keytab each); answers the container settings. */
    public static Properties startKdc(File dir, String... users) throws Exception {
        // The path is made absolute so the file: URLs of keytabs and krb5.conf do not depend on
        // the working folder of whoever reads them later.
        folder = dir.getAbsoluteFile();
        folder.mkdirs();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(folder);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        // With TCP only, the single port chosen below is all the KDC needs.
        kdc.setAllowUdp(false);
        // A free loopback port, released before the KDC binds it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // Host, realm and port must all be set before init.
        kdc.init();
        kdc.start();
        // Each principal is exported to its own NAME.keytab in the folder.
        kdc.createAndExportPrincipals(keytab(PROVIDER), PROVIDER);
        for (String user : users) {
            kdc.createAndExportPrincipals(keytab(user), user);
        }
        Properties settings = new Properties();
        settings.setProperty("container.security.enabled", "true");
        // the second service, hello-closed (sgp-example-security.xml)
        settings.setProperty("spring.profiles.active", "sgp-security");
        settings.setProperty("default.user.principal", PROVIDER);
        settings.setProperty("default.user.keytab", "file:" + keytab(PROVIDER));
        settings.setProperty("default.user.krb5conf", krb5conf());
        // A value given with -D wins; otherwise the local defaults apply.
        settings.setProperty("dbservice.floatip.port", System.getProperty("dbservice.floatip.port", "localhost:5432"));
        settings.setProperty("dbservice.username", System.getProperty("dbservice.username", "postgres"));
        settings.setProperty("dbservice.password", System.getProperty("dbservice.password", "postgres"));
        return settings;
    }

    public static void stopKdc() throws Exception {
        if (kdc != null) {
            kdc.stop();
            kdc = null;
        }
    }

    /**
     * A typed consumer of HelloService 1.0.0 in group ("" for service hello, "closed" for hello-closed), logged in
     * as user from its keytab: the parameters jaasprincipal, jaaskeytab and jaaskrbconf of its reference.
     */
    public static HelloService consumer(String user, String group) {
        ReferenceConfig<HelloService> reference = new ReferenceConfig<>();
        reference.setInterface(HelloService.class);
        reference.setVersion("1.0.0");
        // An empty group is service hello, and "closed" is hello-closed.
        reference.setGroup(group);
        reference.setProtocol("restful");
        // Remote scope makes the call go through protocol restful even though the provider runs in
        // this JVM.
        reference.setScope("remote");
        // The reference can be created before a provider is registered.
        reference.setCheck(false);
        reference.setTimeout(10000);
        // These reference parameters name the user and credentials the consumer logs in with.
        Map<String, String> jaas = new HashMap<>();
        jaas.put("jaasprincipal", user);
        jaas.put("jaaskeytab", "file:" + keytab(user));
        jaas.put("jaaskrbconf", krb5conf());
        reference.setParameters(jaas);
        return reference.get();
    }

    /** HTTP status of a GET of url made as an SDK (header sdk_client: true), with that Authorization or none. */
    public static int sdkStatus(String url, String authorization) throws IOException {
        Map<String, String> headers = new HashMap<>();
        headers.put("sdk_client", "true");
        if (authorization != null) {
            headers.put("Authorization", authorization);
        }
        return status(url, headers);
    }

    /** HTTP status of a GET of url with those request headers. */
    public static int status(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static File keytab(String principal) {
        return new File(folder, principal + ".keytab");
    }

    private static String krb5conf() {
        return "file:" + new File(folder, "krb5.conf");
    }

    /**
     * Starts the KDC (in target/kdc, with the users given as arguments), then the example as a security container,
     * and runs the commands read from standard input until "stop": "call USER NAME" (service hello),
     * "call-closed USER NAME" (service hello-closed), "sdk [AUTHORIZATION]" (GET of hello as an SDK).
     */
    public static void main(String[] args) throws Exception {
        // The arguments are the user names that get principals and keytabs.
        Properties settings = startKdc(new File("target/kdc"), args);
        SgpLauncher.start(settings);
        System.out.println("ready");
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
                // The limit of 3 keeps everything after the user as the name, spaces included.
                String[] words = line.trim().split("\\s+", 3);
                System.out.println("> " + line.trim());
                try {
                    // Any command starting with "call" other than call-closed uses service hello.
                    // Without exactly three words, the line falls through to "unknown command".
                    if (words[0].startsWith("call") && words.length == 3) {
                        String group = "call-closed".equals(words[0]) ? "closed" : "";
                        System.out.println(consumer(words[1], group).hello(words[2]));
                    } else if ("sdk".equals(words[0])) {
                        System.out.println("HTTP " + sdkStatus(SgpLauncher.serviceUrl("1.0.0", "sdk"),
                                words.length > 1 ? line.trim().substring(4) : null));
                    } else if (!words[0].isEmpty()) {
                        System.out.println("unknown command: " + line);
                    }
                } catch (RuntimeException | IOException e) {
                    // Print the innermost cause, where the refusal itself shows.
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    System.out.println("refused: " + cause);
                }
            }
        } finally {
            SgpLauncher.stop();
            stopKdc();
            System.out.println("stopped");
        }
        System.exit(0);
    }
}
