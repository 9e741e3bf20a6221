/*
 * Drives permission and category maintenance on the webadmin application over HTTP, with each
 * target address injected from configuration. login builds a fresh WebAdminHttpClient from the
 * factory and signs in, and every request method then reuses that client, so a login must come
 * before any of them. Setting up or purging a collection's permissions clears all cached
 * authorization info afterwards so that the new role properties are read again.
 */
package com.talrabex.webadmin.distribution;

import com.talrabex.webadmin.util.LunaSecurityUtils;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.WebAdminHttpClient;
import com.selmevia.publisher.common.http.HttpClientFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Holds one shared client in a plain field, so each login replaces the client used by every later
 * call on this instance.
 */
public class PermissionSetupRequester {

    @Value("${permissionSetupRequester.loginURL:http://localhost:8180/webadmin/login.htm}")
    protected String loginURL;

    @Value("${permissionSetupRequester.permissionSetupURL:http://localhost:8180/webadmin/default/roleproperties}")
    protected String permissionSetupURL;

    @Value("${permissionSetupRequester.permissionPurgeURL:http://localhost:8180/webadmin/collection/all/roleproperties}")
    protected String permissionPurgeURL;

    @Value("${permissionSetupRequester.findUsersURL:http://localhost:8180/webadmin/users/find}")
    protected String findUsersURL;

    @Value("${permissionSetupRequester.listCredentialsURL:http://localhost:8180/webadmin/credential/list}")
    protected String listCredentialsURL;

    @Value("${permissionSetupRequester.categoryCollectionPurgeURL:http://localhost:8180/webadmin/categories/collection}")
    protected String categoryCollectionPurgeURL;

    /**
     * Must be set through setHttpClientFactory before login, which calls newInstance on it and
     * casts the result to WebAdminHttpClient.
     */
    protected HttpClientFactory httpClientFactory = null;

    /**
     * Account used by the no-argument login; the password below comes from the same property
     * prefix.
     */
    @Value("${permissionSetupRequester.authUsername:}")
    protected String authUsername;

    @Value("${permissionSetupRequester.authPassword:}")
    protected String authPassword;

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Null until a login call creates it; the request methods use it directly.
     */
    WebAdminHttpClient webAdminHttpClient = null;

    public PermissionSetupRequester() {
    }

    public boolean login() {

        webAdminHttpClient = (WebAdminHttpClient) httpClientFactory.newInstance();
        boolean loggedIn = webAdminHttpClient.login(loginURL, authUsername, authPassword);

        logger.error("loggedIn = " + loggedIn);

        return loggedIn;
    }

    /**
     * Signs in with the given account instead of the configured one, replacing the shared client
     * just as the no-argument login does.
     */
    public boolean login(String username, String password) {
        webAdminHttpClient = (WebAdminHttpClient) httpClientFactory.newInstance();
        boolean loggedIn = webAdminHttpClient.login(loginURL, username, password);
        logger.error("loggedIn = " + loggedIn);
        return loggedIn;
    }

    public void requestPermissionSetup(MediaCollection mediaCollection, String username) {
        // The boolean from the POST only goes to the log; the method returns nothing, and the
        // cache is cleared whether or not the setup succeeded.
        boolean permissionCreated = webAdminHttpClient.postForPermissionSetup(permissionSetupURL,
                                                                              mediaCollection, username);
        logger.info("requestPermissionSetup(): POST, Collection ID: " +
                mediaCollection.getCollectionName() + " permissionCreated: " + permissionCreated +
                " permissionSetupURL: " + permissionSetupURL);

        // A failure to clear the authorization cache is logged and swallowed, so the permission
        // change itself is not reported as failed.
        try {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
        	logger.error("Error in clearing security cache!", e);
        }
    }

    public void requestPermissionPurge(MediaCollection mediaCollection) {
        webAdminHttpClient.purgePermissions(permissionPurgeURL, mediaCollection);
        logger.info("requestPermissionPurge(): DELETE, Collection: " +
                mediaCollection.getCollectionName());

        try {
            LunaSecurityUtils.clearAllCachedAuthorizationInfo();
        } catch (Exception e) {
        	logger.error("Error in clearing security cache!", e);
        }
    }

    /**
     * Unlike the permission requests, this purge leaves the authorization cache as it is.
     */
    public void requestCategoryCollectionPurge(MediaCollection mediaCollection) {
        webAdminHttpClient.purgeCategoryCollection(categoryCollectionPurgeURL, mediaCollection);
        logger.info("requestCategoryCollectionPurge(): DELETE, Collection: " +
                mediaCollection.getCollectionName());
    }

    public String findUsers(String prefix) {
        logger.warn("findUsers(): findUsersURL: " + findUsersURL + " prefix: " + prefix);
        return webAdminHttpClient.findUsers(findUsersURL, prefix);
    }
    
    public String listCredentials(){
        logger.info("listCredentials()");
        // Uses the client's findUsers call against listCredentialsURL with an empty prefix and
        // returns the string that call gives, unchanged.
        return webAdminHttpClient.findUsers(listCredentialsURL, "");
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public void setPermissionSetupURL(String permissionSetupURL) {
        this.permissionSetupURL = permissionSetupURL;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public void setPermissionPurgeURL(String permissionPurgeURL) {
        this.permissionPurgeURL = permissionPurgeURL;
    }

    public void setFindUsersURL(String findUsersURL) {
        this.findUsersURL = findUsersURL;
    }

    public void setListCredentialsURL(String listCredentialsURL) {
        this.listCredentialsURL = listCredentialsURL;
    }

    public void setCategoryCollectionPurgeURL(String categoryCollectionPurgeURL) {
        this.categoryCollectionPurgeURL = categoryCollectionPurgeURL;
    }
}
