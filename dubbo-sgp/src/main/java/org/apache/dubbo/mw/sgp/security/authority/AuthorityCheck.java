package org.apache.dubbo.mw.sgp.security.authority;

import java.util.Set;

import org.apache.dubbo.common.logger.Logger;
import org.apache.dubbo.common.logger.LoggerFactory;

/**
 * Lazy singleton. The holder class is initialised on the first getInstence call, and the JVM
 * creates the instance only once.
 */
public class AuthorityCheck
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthorityCheck.class);
    
    private AuthorityCheck()
    {
    }
    
    private static class InstanceHolder
    {
        static AuthorityCheck instance = new AuthorityCheck();
    }
    
    public static AuthorityCheck getInstence()
    {
        return InstanceHolder.instance;
    }
    
    /**
     * Access is granted if the user has SUPER_GROUP, or shares at least one role with the service.
     * A null set from either lookup denies access, as does an empty service set without
     * SUPER_GROUP. update=true asks both caches to refresh. Lookup exceptions propagate to the
     * caller.
     */
    public boolean isAuthorized(String userName, String serviceName, boolean update)
        throws AuthorityCheckException
    {
        boolean reValue = false;
        Set<String> rolesAuthorizedByService = AuthorityCheckHelper.getRolesAuthorizedByService(serviceName, update);
        Set<String> rolesOnUser = AuthorityCheckHelper.getRolesOnUser(userName, update);
        
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("roles authorized by service[" + serviceName + "]:" + rolesAuthorizedByService);
            LOGGER.debug("roles on user[" + userName + "]:" + rolesOnUser);
        }
        
        // 授权信息拉取成功
        if (rolesAuthorizedByService != null && rolesOnUser != null)
        {
            // 判断是否是super组，如果是则通过
            if (rolesOnUser.contains(AuthorityCheckHelper.SUPER_GROUP))
            {
                reValue = true;
                
            }
            // 判断是否用户属于某个授权的组，如果是则通过
            else
            {
                for (String roleOnUser : rolesOnUser)
                {
                    if (rolesAuthorizedByService.contains(roleOnUser))
                    {
                        reValue = true;
                        break;
                    }
                }
            }
        }
        return reValue;
    }
}
