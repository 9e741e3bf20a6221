/*
 * Static helpers for Apache Shiro that clear cached security data. Each clearing method fetches
 * the current security manager, casts it to LunaWebSecurityManager, and walks its realms, acting
 * only on WebServiceClientRealm instances. The single-entry methods build a key first: a token for
 * authorization data, a principal collection for authentication data.
 */
package com.talrabex.webadmin.util;

import com.talrabex.webadmin.domain.User;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.Collection;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;

public class LunaSecurityUtils
{
    public static void clearCachedAuthorizationInfo(String ipAddress, String username, String password)
    {
        // The token built from IP address, username and password is the key for the single
        // authorization cache entry to clear.
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(ipAddress);
        // The cast throws ClassCastException if the installed security manager is of another type.
        LunaWebSecurityManager manager = (LunaWebSecurityManager)SecurityUtils.getSecurityManager();
        Collection<Realm> realms = manager.getRealms();
        for (Realm r : realms)
        {
            if (r instanceof WebServiceClientRealm)
            {
                WebServiceClientRealm lr = (WebServiceClientRealm) r;
                lr.clearAuthorizationCache(token);
            }
        }

    }
    
    /**
     * Clears every cached authorization entry in each matching realm, not just one user's.
     */
    public static void clearAllCachedAuthorizationInfo() throws Exception 
    {
        LunaWebSecurityManager manager = (LunaWebSecurityManager)SecurityUtils.getSecurityManager();
        Collection<Realm> realms = manager.getRealms();
        for (Realm r : realms)
        {
            if (r instanceof WebServiceClientRealm)
            {
                WebServiceClientRealm lr = (WebServiceClientRealm) r;
                lr.clearAllAuthorizationCache();
            }
        }
    }
    
    public static void clearCachedAuthenticationInfo( User user)
    {
        // The user's username, given twice, and credentials id form the principal collection
        // passed to each realm to drop that user's cached authentication.
        CredentialsPrincipalCollection credentialsPrincipalCollection = new CredentialsPrincipalCollection(user.getUsername(), user.getUsername(), user.getCredentialsId());
        LunaWebSecurityManager manager = (LunaWebSecurityManager)SecurityUtils.getSecurityManager();
        Collection<Realm> realms = manager.getRealms();
        for (Realm r : realms)
        {
            if (r instanceof WebServiceClientRealm)
            {
                WebServiceClientRealm lr = (WebServiceClientRealm) r;
                lr.clearAuthenticationCache(credentialsPrincipalCollection);
            }
        }
    }
    
    /**
     * Returns the Shiro subject bound to the calling thread.
     */
    public static Subject getSubject()
    {
    	return SecurityUtils.getSubject();
    }
    
}
