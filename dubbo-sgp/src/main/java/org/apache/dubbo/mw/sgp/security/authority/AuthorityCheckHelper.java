package org.apache.dubbo.mw.sgp.security.authority;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;
import org.apache.zookeeper.Shell.ShellCommandExecutor;

/**
 * Caches the role sets of services and users. Refreshes are serialised per key, so lookups for
 * other names are not blocked.
 */
public class AuthorityCheckHelper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorityCheckHelper.class);
    
    private static ConnectionPool dbConnectionPool = null;
    
    private static ConcurrentHashMap<String, Roles> SERVICE_ROLES = new ConcurrentHashMap<String, Roles>();
    
    private static ConcurrentHashMap<String, Lock> SERVICE_LOCK = new ConcurrentHashMap<String, Lock>();
    
    private static ConcurrentHashMap<String, Roles> USER_ROLES = new ConcurrentHashMap<String, Roles>();
    
    private static ConcurrentHashMap<String, Lock> USER_LOCK = new ConcurrentHashMap<String, Lock>();
    
    protected static String SEMICOLON_SEP = ";";
    
    protected static String SPACE_SEP = " ";
    
    protected static long SHELL_TIMEOUT = 60000;
    
    /**
     * 10 * 60 * 1000 = 600000 ms, and 10 * 1000 below = 10000 ms.
     */
    protected static long EXPIRED_INTERVAL = 10 * 60 * 1000;
    
    protected static long UPDATE_INTERVAL = 10 * 1000;
    
    /**
     * user_names holds the service's roles separated by semicolons.
     */
    private static String QUERY_ROLES_ON_SERVICE = "select user_names from container.auth_info where service_name=?";
    
    public static String SUPER_GROUP = "supergroup";
    
    /**
     * For "/app/sgp/demo/op", the begin index is 8 and the end index is 13, giving "/demo".
     * Without "/sgp" the begin index is 3.
     */
    public static String getServiceName(String basePath)
    {
        int beginIndex = basePath.indexOf("/sgp") + "/sgp".length();
        int endIndex = basePath.lastIndexOf("/");
        return basePath.substring(beginIndex, endIndex);
    }
    
    /**
     * 获取指定服务的授权角色信息
     * @param serviceName 服务名
     * @param update 是否更新缓存的服务信息
     * @return 授权角色集合
     * @throws AuthorityCheckException
     */
    public static Set<String> getRolesAuthorizedByService(String serviceName, boolean update)
        throws AuthorityCheckException
    {
        Set<String> reValue = null;
        Roles roles = SERVICE_ROLES.get(serviceName);
        
        // 判断服务授权信息是否要更新
        if (Roles.isUpdateNeeded(roles, update))
        {
            // 加锁
            SERVICE_LOCK.putIfAbsent(serviceName, new ReentrantLock());
            Lock lock = SERVICE_LOCK.get(serviceName);
            try
            {
                lock.lock();
                roles = SERVICE_ROLES.get(serviceName);
                if (Roles.isUpdateNeeded(roles, update))
                {
                    reValue = queryRolesAuthorizedByService(serviceName);
                    SERVICE_ROLES.put(serviceName, new Roles(reValue));
                    LOGGER.debug("update roles on service: " + serviceName);
                }
                else
                {
                    reValue = roles;
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        else
        {
            reValue = roles;
        }
        return reValue;
    }
    
    /**
     * 获取指定用户的角色
     * @param userName 用户名
     * @param update 是否更新缓存的用户角色信息
     * @return 用户角色的集合
     * @throws AuthorityCheckException
     */
    public static Set<String> getRolesOnUser(String userName, boolean update)
        throws AuthorityCheckException
    {
        Set<String> reValue = null;
        Roles roles = USER_ROLES.get(userName);
        // Same check-lock-recheck pattern as getRolesAuthorizedByService, keyed by user name.
        if (Roles.isUpdateNeeded(roles, update))
        {
            // 加锁
            USER_LOCK.putIfAbsent(userName, new ReentrantLock());
            Lock lock = USER_LOCK.get(userName);
            try
            {
                lock.lock();
                roles = USER_ROLES.get(userName);
                if (Roles.isUpdateNeeded(roles, update))
                {
                    reValue = queryRolesOnUser(userName);
                    USER_ROLES.put(userName, new Roles(reValue));
                    LOGGER.debug("update roles on user: " + userName);
                }
                else
                {
                    reValue = roles;
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        else
        {
            reValue = roles;
        }
        return reValue;
    }
    
    /**
     * 查询指定服务的角色集合
     * @param serviceName 服务名
     * @return 角色集合
     * @throws AuthorityCheckException
     */
    private static Set<String> queryRolesAuthorizedByService(String serviceName)
        throws AuthorityCheckException
    {
        Set<String> reValue = null;
        if (dbConnectionPool == null)
        {
            dbConnectionPool = ConnectionPool.getInstance();
        }
        Connection conn = dbConnectionPool.getDBConnection();
        ResultSet rst = null;
        PreparedStatement pstmt = null;
        try
        {
            // A scrollable result set is needed because first() is called. Only the first row is
            // read. With no row, or a null column, the method returns null.
            pstmt = conn.prepareStatement(QUERY_ROLES_ON_SERVICE,
                ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
            pstmt.setString(1, serviceName);
            rst = pstmt.executeQuery();
            if (rst.first() && rst.getString(1) != null)
            {
                String roles = rst.getString(1);
                // Only the whole string is trimmed. " r1;r2 " gives {r1, r2}, but "r1; r2" keeps "
                // r2" with its leading space.
                reValue = new HashSet<String>(Arrays.asList(roles.trim().split(SEMICOLON_SEP)));
            }
        }
        catch (SQLException e)
        {
            String msg = "can't get authority info about service:" + serviceName;
            LOGGER.error(msg, e);
            // SQL errors are rethrown without their cause. Errors while closing are only logged
            // and do not change the result.
            throw new AuthorityCheckException(msg);
        }
        // 关闭连接
        finally
        {
            try
            {
                if (rst != null)
                {
                    rst.close();
                }
                if (pstmt != null)
                {
                    pstmt.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (SQLException e)
            {
                LOGGER.warn("failed to close object," + e);
            }
        }
        return reValue;
    }
    
    private static Set<String> queryRolesOnUser(String userName)
        throws AuthorityCheckException
    {
        Set<String> reValue = null;
        // User roles come from the group-lookup shell command, with a 60000 ms timeout. The output
        // is split on single spaces, so "dev ops" gives {dev, ops}, and a double space adds an
        // empty entry.
        String[] getRolesAndGroupsCMD = ShellCommandExecutor.getGroupsForUserCommand(userName);
        ShellCommandExecutor exec = new ShellCommandExecutor(getRolesAndGroupsCMD, null, null, SHELL_TIMEOUT);
        try
        {
            exec.execute();
            String rolesAndGroups = exec.getOutput();
            if (rolesAndGroups != null)
            {
                reValue = new HashSet<String>(Arrays.asList(rolesAndGroups.trim().split(SPACE_SEP)));
            }
        }
        catch (IOException e)
        {
            String msg = "can't get role info about user: " + userName;
            LOGGER.error(msg, e);
            throw new AuthorityCheckException(msg);
        }
        return reValue;
    }
    
    public static void init()
    {
        LOGGER.debug("init AuthorityCheckHelper.");
    }
    
    /**
     * Only a pool created by an earlier service query is destroyed.
     */
    public static void destroy()
    {
        if (dbConnectionPool != null)
        {
            dbConnectionPool.destroy();
        }
    }
}
