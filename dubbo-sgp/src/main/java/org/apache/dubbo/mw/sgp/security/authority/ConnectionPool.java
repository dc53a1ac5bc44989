package org.apache.dubbo.mw.sgp.security.authority;

import com.huawei.dap.util.security.WCCcryptTool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.dap.sgp.common.CommonUtils;
import org.apache.dubbo.mw.sgp.protocol.restful.RESTfulUtils;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.apache.tomcat.jdbc.pool.PoolProperties;

/**
 * Process-wide pool over a single PostgreSQL database. If the constructor throws, InstanceHolder
 * fails to initialize and every later getInstance call fails as well.
 */
public class ConnectionPool
{
    private String dbIpPort = "";
    
    private String dbPwd = "";
    
    private String dbUrl = "";
    
    private String dbDriver = "org.postgresql.Driver";
    
    private String dbUsername = "";
    
    private String dbSSlEnabled;
    
    private String dbClientTruststore = "";
    
    private String dbClientJks = "";
    
    private String dbClientSSLPwd = "";
    
    private DataSource dataSource = null;
    
    private static class InstanceHolder
    {
        static ConnectionPool instance = new ConnectionPool();
    }
    
    /**
     * Initialization-on-demand holder: the JVM's class-init lock makes the one-time creation
     * thread-safe without explicit locking.
     */
    public static ConnectionPool getInstance()
    {
        return InstanceHolder.instance;
    }
    
    /**
     * Any failure while reading settings, decrypting passwords, loading the driver or creating the
     * pool becomes an IllegalStateException that carries only the cause's text.
     */
    private ConnectionPool()
    {
        try
        {
            dbUsername = System.getProperty("dbservice.username");
            dbIpPort = System.getProperty("dbservice.floatip.port");
            String dbPwdEncrypted = CommonUtils.getContainerProp("dbservice.password", "");
            dbPwd = RESTfulUtils.decryptPwd(dbPwdEncrypted);
            // With dbservice.floatip.port unset, the URL holds the text "null" in place of
            // host:port.
            dbUrl = "jdbc:postgresql://" + dbIpPort + "/activitidb?use_raw=false";
            Driver driver = (Driver)Class.forName(dbDriver).newInstance();
            DriverManager.registerDriver(driver);
            dbSSlEnabled = System.getProperty("dbservice.ssl.enabled");
            dbClientTruststore = System.getProperty("dbservice.client.truststore");
            dbClientJks = System.getProperty("dbservice.client.jks");
            dbClientSSLPwd = WCCcryptTool.decrypt(System.getProperty("dbservice.client.password"));
            initDataSource();
        }
        catch (Throwable e)
        {
            throw new IllegalStateException("failed to create connection pool, caused by:" + e);
        }
    }
    
    /**
     * A failure to obtain a connection is rethrown as AuthorityCheckException, so this method
     * never returns null.
     */
    public Connection getDBConnection()
        throws AuthorityCheckException
    {
        Connection conn = null;
        try
        {
            conn = dataSource.getConnection();
        }
        catch (SQLException e)
        {
            throw new AuthorityCheckException("failed to get connection, caused by:" + e);
        }
        return conn;
    }
    
    public void destroy()
    {
        if (dataSource != null)
        {
            dataSource.close();
        }
    }
    
    /**
     * At most 10 connections are active and 1 to 2 idle. Borrowers wait up to 60 s. Borrowed and
     * idle connections are revalidated at most every 30 s, and connections held longer than 60 s
     * are reclaimed as abandoned.
     */
    private void initDataSource()
        throws SQLException
    {
        DataSource ds = new DataSource();
        PoolProperties p = new PoolProperties();
        p.setUrl(dbUrl);
        p.setDriverClassName(dbDriver);
        p.setUsername(dbUsername);
        p.setPassword(dbPwd);
        p.setJmxEnabled(true);
        p.setMaxActive(10);
        p.setInitialSize(1);
        p.setMaxWait(60000);
        p.setMinEvictableIdleTimeMillis(60000);
        p.setMaxIdle(2);
        p.setMinIdle(1);
        p.setValidationQuery("select * from pg_tables where tablename='auth_info'");
        p.setTestWhileIdle(true);
        p.setTestOnBorrow(true);
        p.setValidationInterval(30000);
        p.setLogAbandoned(true);
        p.setRemoveAbandoned(true);
        p.setRemoveAbandonedTimeout(1000 * 60);
        // These are JVM-wide javax.net.ssl properties, so they also affect every other TLS client
        // in the process. The trust store and key store share one password.
        if (StringUtils.isNotEmpty(dbSSlEnabled) && dbSSlEnabled.equalsIgnoreCase("true"))
        {
            System.setProperty("javax.net.ssl.trustStore", dbClientTruststore);
            System.setProperty("javax.net.ssl.keyStore", dbClientJks);
            System.setProperty("javax.net.ssl.trustStorePassword", dbClientSSLPwd);
            System.setProperty("javax.net.ssl.keyStorePassword", dbClientSSLPwd);
            Properties properties = p.getDbProperties();
            if (properties == null)
            {
                properties = new Properties();
            }
            properties.setProperty("ssl", "true");
            p.setDbProperties(properties);
        }
        ds.setPoolProperties(p);
        dataSource = ds;
        dataSource.createPool();
    }
}
