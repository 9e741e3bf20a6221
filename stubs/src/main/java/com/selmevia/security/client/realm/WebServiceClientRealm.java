// Stand-in for the maker's security library: a Shiro realm that signs users in and reads their roles and permissions
// from the sign-in web service (XML over HTTP, the realm's own calls signed with HTTP Basic as the system account).
package com.selmevia.security.client.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.security.CredentialsPrincipalCollection;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Protocol: POST authentication URL with a LunaToken (username, password) answers a LunaAuthenticationInfo,
 * or 404 (unknown user), 403 (wrong password), 423 (disabled); POST authorization URL with a LunaToken (username)
 * answers a LunaAuthorizationInfo; GET userInfo URL?username= answers a core User; DELETE cache URLs [?username=]
 * clear the service's caches. 401 means the system account was refused.
 */
public class WebServiceClientRealm extends AuthorizingRealm {

    private static final String LOGIN_FAILED = "Invalid username or password.";

    private final Log logger = LogFactory.getLog(getClass());

    private static JAXBContext userContext;

    private RestTemplate restTemplate;
    private LunaSecurityHttpClientFactory httpClientFactory;
    private String authenticationWebServiceURL;
    private String authorizationWebServiceURL;
    private String userInfoWebServiceURL;
    private String sslCheckURL;
    private String authorizationCacheWebServiceURL;
    private String authenticationCacheWebServiceURL;
    private String authUsername;
    private String authPassword;

    public WebServiceClientRealm() {
        // The service checks the password; the info keeps only its digest, so a cached info matches the same password.
        setCredentialsMatcher(new HashedCredentialsMatcher("SHA-256"));
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        UsernamePasswordToken upt = (UsernamePasswordToken) token;
        String password = upt.getPassword() == null ? "" : new String(upt.getPassword());
        LunaAuthenticationInfo info;
        try {
            info = call(URI.create(authenticationWebServiceURL), HttpMethod.POST,
                    new LunaToken(upt.getUsername(), password), LunaAuthenticationInfo.class);
        } catch (HttpStatusCodeException e) {
            switch (e.getRawStatusCode()) {
            case 404:
                throw new UnknownAccountException(LOGIN_FAILED);
            case 403:
                throw new IncorrectCredentialsException(LOGIN_FAILED);
            case 423:
                throw new DisabledAccountException("This account is disabled.");
            default:
                throw new AuthenticationException("Sign-in service answered " + e.getRawStatusCode(), e);
            }
        } catch (RestClientException e) {
            throw new AuthenticationException("Sign-in service not reachable", e);
        }
        CredentialsPrincipalCollection principals = new CredentialsPrincipalCollection(info.getUsername(),
                info.getUsername(), info.getCredentialsId());
        principals.add(info.getUsername(), getName());
        // set, not passed to the constructor: that would copy the principals into a plain collection
        SimpleAuthenticationInfo result = new SimpleAuthenticationInfo();
        result.setPrincipals(principals);
        result.setCredentials(PasswordEncryptUtils.digest(password));
        return result;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        String username = username(principals);
        LunaAuthorizationInfo info;
        try {
            info = call(URI.create(authorizationWebServiceURL), HttpMethod.POST, new LunaToken(username, null),
                    LunaAuthorizationInfo.class);
        } catch (RestClientException e) {
            logger.warn("No authorization for " + username + ": " + e.getMessage());
            return null;
        }
        SimpleAuthorizationInfo result = new SimpleAuthorizationInfo(new HashSet<String>(info.getRoles()));
        result.setStringPermissions(new HashSet<String>(info.getPermissions()));
        return result;
    }

    /** Cached entries are keyed by username, so they can be cleared from a login token or a user. */
    @Override
    protected Object getAuthorizationCacheKey(PrincipalCollection principals) {
        return username(principals);
    }

    @Override
    protected Object getAuthenticationCacheKey(PrincipalCollection principals) {
        return username(principals);
    }

    /** The user as the sign-in service describes it; null when it does not know the name. */
    public User getUser(String username) {
        try {
            String xml = call(withUsername(userInfoWebServiceURL, username), HttpMethod.GET, null, String.class);
            return (User) userContext().createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (HttpStatusCodeException e) {
            if (e.getRawStatusCode() == 404) {
                return null;
            }
            throw e;
        } catch (JAXBException e) {
            throw new IllegalStateException("Unreadable user info for " + username, e);
        }
    }

    public void clearAuthorizationCache(UsernamePasswordToken token) {
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            cache.remove(token.getUsername());
        }
        clearServiceCache(authorizationCacheWebServiceURL, token.getUsername());
    }

    public void clearAllAuthorizationCache() {
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            cache.clear();
        }
        clearServiceCache(authorizationCacheWebServiceURL, null);
    }

    public void clearAuthenticationCache(CredentialsPrincipalCollection principals) {
        clearCachedAuthenticationInfo(principals);
        clearServiceCache(authenticationCacheWebServiceURL, principals.getUsername());
    }

    private void clearServiceCache(String url, String username) {
        if (url == null) {
            return;
        }
        try {
            call(username == null ? URI.create(url) : withUsername(url, username), HttpMethod.DELETE, null, String.class);
        } catch (RestClientException e) {
            logger.warn("Sign-in service cache not cleared: " + e.getMessage());
        }
    }

    private static String username(PrincipalCollection principals) {
        return principals instanceof CredentialsPrincipalCollection
                ? ((CredentialsPrincipalCollection) principals).getUsername()
                : String.valueOf(principals.getPrimaryPrincipal());
    }

    private static URI withUsername(String url, String username) {
        return URI.create(url + (url.contains("?") ? "&" : "?") + "username="
                + URLEncoder.encode(username == null ? "" : username, StandardCharsets.UTF_8));
    }

    private <T> T call(URI uri, HttpMethod method, Object body, Class<T> type) {
        HttpHeaders headers = new HttpHeaders();
        if (authUsername != null) {
            headers.setBasicAuth(authUsername, authPassword == null ? "" : authPassword, StandardCharsets.UTF_8);
        }
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_XML);
        }
        return restTemplate.exchange(uri, method, new HttpEntity<Object>(body, headers), type).getBody();
    }

    private static synchronized JAXBContext userContext() throws JAXBException {
        if (userContext == null) {
            userContext = JAXBContext.newInstance(User.class);
        }
        return userContext;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void setHttpClientFactory(LunaSecurityHttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public void setAuthenticationWebServiceURL(String authenticationWebServiceURL) {
        this.authenticationWebServiceURL = authenticationWebServiceURL;
    }

    public void setAuthorizationWebServiceURL(String authorizationWebServiceURL) {
        this.authorizationWebServiceURL = authorizationWebServiceURL;
    }

    public void setUserInfoWebServiceURL(String userInfoWebServiceURL) {
        this.userInfoWebServiceURL = userInfoWebServiceURL;
    }

    public void setSslCheckURL(String sslCheckURL) {
        this.sslCheckURL = sslCheckURL;
    }

    public void setAuthorizationCacheWebServiceURL(String authorizationCacheWebServiceURL) {
        this.authorizationCacheWebServiceURL = authorizationCacheWebServiceURL;
    }

    public void setAuthenticationCacheWebServiceURL(String authenticationCacheWebServiceURL) {
        this.authenticationCacheWebServiceURL = authenticationCacheWebServiceURL;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }
}
