// Stand-in for the maker's security library: the web security manager; signs in through the first realm that accepts
// the login (its own failure is kept, e.g. a wrong password) and looks users up at the sign-in service.
package com.selmevia.security.mgt;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.client.realm.WebServiceClientRealm;

import java.util.Collection;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class LunaWebSecurityManager extends DefaultWebSecurityManager {

    public LunaWebSecurityManager() {
        setAuthenticator(new ModularRealmAuthenticator() {
            @Override
            protected AuthenticationInfo doMultiRealmAuthentication(Collection<Realm> realms, AuthenticationToken token) {
                AuthenticationException failure = null;
                for (Realm realm : realms) {
                    if (!realm.supports(token)) {
                        continue;
                    }
                    try {
                        AuthenticationInfo info = realm.getAuthenticationInfo(token);
                        if (info != null) {
                            return info;
                        }
                    } catch (AuthenticationException e) {
                        failure = failure == null ? e : failure;
                    }
                }
                throw failure != null ? failure : new AuthenticationException("No realm accepted the login");
            }
        });
    }

    /** The user as the sign-in service describes it; null when it does not know the name. */
    public User getUser(String username) {
        for (Realm realm : getRealms()) {
            if (realm instanceof WebServiceClientRealm) {
                return ((WebServiceClientRealm) realm).getUser(username);
            }
        }
        return null;
    }
}
