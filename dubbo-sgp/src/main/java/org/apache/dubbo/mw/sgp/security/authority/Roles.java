package org.apache.dubbo.mw.sgp.security.authority;

import java.util.HashSet;
import java.util.Set;

class Roles
    extends HashSet<String>
{
    private static final long serialVersionUID = 1L;
    
    private Long lastUpdateTime = null;
    
    public Roles(Set<String> roles)
    {
        if (roles != null)
        {
            addAll(roles);
        }
        // The roles count as fresh from creation; both expiry and refresh are measured from this
        // time.
        lastUpdateTime = System.currentTimeMillis();
    }
    
    // 判断角色信息最后一次更新时间是否超出有效期
    private boolean isExpired()
    {
        if (System.currentTimeMillis() - lastUpdateTime >= AuthorityCheckHelper.EXPIRED_INTERVAL)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    // 判断角色信息最后一次更新时间是否超出更新间隔
    private boolean isRefreshNeeded(boolean update)
    {
        // Refresh is considered only when update is true, while expiry applies either way.
        if (update && System.currentTimeMillis() - lastUpdateTime >= AuthorityCheckHelper.UPDATE_INTERVAL)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public static boolean isUpdateNeeded(Roles roles, boolean update)
    {
        boolean reValue = false;
        // The null check must come first so that a missing roles object counts as needing an
        // update instead of being dereferenced.
        if (roles == null || roles.isExpired() || roles.isRefreshNeeded(update))
        {
            reValue = true;
        }
        return reValue;
    }
}
