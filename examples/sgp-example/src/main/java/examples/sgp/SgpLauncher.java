package examples.sgp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.dubbo.dap.sgp.protocol.servlet.ServletTools;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;
import org.apache.zookeeper.server.quorum.QuorumPeerConfig;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts a ZooKeeper server (on 127.0.0.1) and an embedded Tomcat with the sgp-example web application.
 * Settings given to {@link #start(Properties)}: {@value #ZOOKEEPER_PORT} and {@value #HTTP_PORT} (absent or 0: a free
 * port); every other entry becomes a system property, read by the container settings of dubbo-sgp (CommonUtils),
 * e.g. container.security.enabled.
 */
public final class SgpLauncher {

    public static final String ZOOKEEPER_PORT = "sgp.zookeeper.port";

    public static final String HTTP_PORT = "sgp.http.port";

    /** Context path, and the name of the web application's folder (RESTfulUtils.getWarName). */
    public static final String WAR_NAME = "hello-app";

    private static final Logger LOGGER = Logger.getLogger(SgpLauncher.class);

    private static final long WAIT_MILLIS = 30000;

    private static ZooKeeper zooKeeper;

    private static String zookeeperDataDir;

    private static Tomcat tomcat;

    private static int zookeeperPort;

    private static int httpPort;

    private SgpLauncher() {
    }

    public static synchronized void start(Properties settings) throws Exception {
        // ZooKeeper 3.4's client fails on Java 17 in its SASL step for an address given as 127.0.0.1; no SASL here
        System.setProperty("zookeeper.sasl.client", "false");
        // no ZooKeeper admin server (it would take port 8080)
        System.setProperty("zookeeper.admin.enableServer", "false");
        // Every setting, the two port keys included, becomes a system property before anything
        // reads it.
        for (String key : settings.stringPropertyNames()) {
            System.setProperty(key, settings.getProperty(key));
        }
        // A new start always gets a fresh data folder; only startZooKeeper after stopZooKeeper
        // reuses the old one.
        zookeeperDataDir = null;
        zookeeperPort = portOf(settings, ZOOKEEPER_PORT);
        httpPort = portOf(settings, HTTP_PORT);
        // The property is set to the port in use, so an absent or 0 setting is never left as 0.
        System.setProperty(ZOOKEEPER_PORT, String.valueOf(zookeeperPort));
        startZooKeeper();

        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("sgp-tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        // on every address of this machine: Dubbo 2.7 registers the machine's own address, never a loopback one
        tomcat.setPort(httpPort);
        // Tomcat 9 makes no connector of its own; this call creates one on httpPort.
        tomcat.getConnector();
        // TomcatUtils finds the port through the MBean Catalina:type=Server
        tomcat.getEngine().setName("Catalina");
        // Only the application's own WEB-INF/web.xml is used.
        tomcat.setAddDefaultWebXmlToWebapp(false);
        Context context = tomcat.addWebapp("/" + WAR_NAME, webappFolder());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();

        // the services are exported a little after the servlet's init: wait until both versions are served
        waitUntilServed(serviceUrl("1.0.0", "launcher"));
        waitUntilServed(serviceUrl("2.0.0", "launcher"));
        LOGGER.info("sgp-example started: ZooKeeper on 127.0.0.1:" + zookeeperPort + ", service at "
                + serviceUrl("1.0.0", "{name}") + " and " + serviceUrl("2.0.0", "{name}"));
    }

    /** Stops Tomcat (the web application's ContextLoaderListener stops SGP and Dubbo), then ZooKeeper. */
    public static synchronized void stop() throws Exception {
        // Calling stop twice is harmless, because the second call finds tomcat null.
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
        stopZooKeeper();
    }

    /** Starts ZooKeeper on 127.0.0.1 and the port of the last start (again after stopZooKeeper, with its data). */
    public static synchronized void startZooKeeper() throws Exception {
        Properties zkProps = new Properties();
        // a restart keeps the data, and with it the sessions of the clients
        if (zookeeperDataDir == null) {
            zookeeperDataDir = Files.createTempDirectory("sgp-zookeeper").toString();
        }
        zkProps.setProperty("dataDir", zookeeperDataDir);
        zkProps.setProperty("clientPort", String.valueOf(zookeeperPort));
        // ZooKeeper listens only on loopback.
        zkProps.setProperty("clientPortAddress", "127.0.0.1");
        QuorumPeerConfig quorumConfig = new QuorumPeerConfig();
        quorumConfig.parseProperties(zkProps);
        final ServerConfig config = new ServerConfig();
        config.readFrom(quorumConfig);

        zooKeeper = new ZooKeeper();
        Thread thread = new Thread(() -> {
            try {
                zooKeeper.runFromConfig(config);
            } catch (Exception e) {
                LOGGER.error("ZooKeeper stopped", e);
            }
        }, "zookeeper-server");
        // As a daemon thread, a ZooKeeper that was never stopped does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // Poll until the port accepts a connection: 1 s connect timeout, 100 ms pause, giving up
        // after WAIT_MILLIS (30 s) with the last failure as the cause.
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", zookeeperPort), 1000);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("ZooKeeper did not start on port " + zookeeperPort, e);
                }
                Thread.sleep(100);
            }
        }
    }

    public static synchronized void stopZooKeeper() {
        if (zooKeeper != null) {
            zooKeeper.stop();
            zooKeeper = null;
        }
    }

    public static int getZookeeperPort() {
        return zookeeperPort;
    }

    public static int getHttpPort() {
        return httpPort;
    }

    /** The web application's Spring context (set by dubbo-sgp's ContextLoaderListener). */
    public static WebApplicationContext getContext() {
        return ServletTools.getWebappContext();
    }

    /** http://127.0.0.1:port/hello-app/sgp/hello/version/hello/name: the service's own address. */
    public static String serviceUrl(String version, String name) {
        return "http://127.0.0.1:" + httpPort + "/" + WAR_NAME + "/sgp/hello/" + version + "/hello/" + name;
    }

    private static void waitUntilServed(String url) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT_MILLIS;
        // Only 404 means the service is not exported yet. Any other status ends the wait, and a
        // refused connection ends it with an IOException that is not retried.
        while (httpStatus(url) == HttpURLConnection.HTTP_NOT_FOUND) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(url + " is not served");
            }
            Thread.sleep(200);
        }
    }

    private static int httpStatus(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private static String webappFolder() throws URISyntaxException {
        URL webXml = SgpLauncher.class.getResource("/" + WAR_NAME + "/WEB-INF/web.xml");
        // Tomcat needs a folder here, so web.xml must come from a file: URL and not from inside a
        // jar.
        if (webXml == null || !"file".equals(webXml.getProtocol())) {
            throw new IllegalStateException("the web application folder " + WAR_NAME + " is not on the class path");
        }
        // Go from web.xml to WEB-INF and then to the application folder, e.g.
        // .../classes/hello-app/WEB-INF/web.xml gives .../classes/hello-app.
        return new File(webXml.toURI()).getParentFile().getParent();
    }

    private static int portOf(Properties settings, String key) throws IOException {
        // An absent key counts as 0; a value that is not a number throws NumberFormatException.
        int port = Integer.parseInt(settings.getProperty(key, "0"));
        if (port != 0) {
            return port;
        }
        // Use the port the system reports free, closing the socket so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** ZooKeeper's own server main, with its shutdown reachable. */
    private static class ZooKeeper extends ZooKeeperServerMain {
        /**
         * shutdown is protected in ZooKeeperServerMain; this subclass makes it callable from the
         * launcher.
         */
        void stop() {
            shutdown();
        }
    }

    /**
     * Starts the example (ports from system properties sgp.zookeeper.port and sgp.http.port, free ones otherwise)
     * and runs the commands read from standard input (see SgpCommands) until "stop" or the end of input.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.setProperty(ZOOKEEPER_PORT, System.getProperty(ZOOKEEPER_PORT, "0"));
        settings.setProperty(HTTP_PORT, System.getProperty(HTTP_PORT, "0"));
        start(settings);
        System.out.println("ready: curl " + serviceUrl("1.0.0", "world"));
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // The loop ends on "stop" or at the end of input; blank lines are skipped.
            while ((line = in.readLine()) != null && !"stop".equals(line.trim())) {
                if (!line.trim().isEmpty()) {
                    System.out.println("> " + line.trim());
                    System.out.println(SgpCommands.run(line.trim()));
                }
            }
        } finally {
            // Tomcat and ZooKeeper are stopped even when a command throws.
            stop();
            System.out.println("stopped");
        }
        // Exit even if other threads are still running.
        System.exit(0);
    }
}
