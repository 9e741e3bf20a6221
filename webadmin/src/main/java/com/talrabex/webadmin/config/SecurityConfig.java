/*
 * Builds the Shiro security stack as Spring beans: a session manager keyed by an SSOcookie, two
 * WebServiceClientRealm instances that call the same remote authentication, authorization and
 * user-info URLs, a LunaWebSecurityManager combining them, and the URL filter chain that guards
 * the admin pages. Each realm gets its own RestTemplate and LunaSecurityHttpClientFactory, and
 * these differ only in the JAXB marshaller used for XML bodies. Bean methods call one another
 * directly. Because the class is a @Configuration, those calls return the single container-managed
 * instance, so the realms, security manager and templates share one cache manager and one set of
 * converters.
 */
package com.talrabex.webadmin.config;

import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.domain.UserList;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.iiif.ChangeActivity;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.client.filter.ConditionalSslFilter;
import com.selmevia.security.client.filter.LocalAnonymousFilter;
import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SecurityConfig {

    /**
     * Lets the container run the init and destroy callbacks of Shiro objects declared as beans, so
     * they fire on startup and shutdown.
     */
    @Bean
    public LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        return new LifecycleBeanPostProcessor();
    }

    /**
     * Cache-backed session store; webSessionManager reads and writes every session through it.
     */
    @Bean
    public EnterpriseCacheSessionDAO sessionDAO() {
        return new EnterpriseCacheSessionDAO();
    }

    /**
     * Session id cookie. Path "/" makes the browser send it for every path on the host, not only
     * under this application's context path.
     */
    @Bean
    public SimpleCookie simpleCookie() {
        SimpleCookie simpleCookie = new SimpleCookie("SSOcookie");
        simpleCookie.setPath("/");
        return simpleCookie;
    }

    /**
     * Combines the DAO and cookie above. Sessions idle longer than the global timeout are expired.
     */
    @Bean
    public DefaultWebSessionManager webSessionManager() {
        DefaultWebSessionManager webSessionManager = new DefaultWebSessionManager();
        webSessionManager.setSessionDAO(sessionDAO());
        webSessionManager.setSessionIdCookie(simpleCookie());
        webSessionManager.setGlobalSessionTimeout(28800000L); //set to 8 hours (60 * 60 * 8 * 1000)
        return webSessionManager;
    }
    
    /**
     * In-memory cache manager with no config file; the realms and security manager in this class
     * are wired to ssoCacheManager instead.
     */
    @Bean
    public MemoryConstrainedCacheManager shiroCacheManager() {
        return new MemoryConstrainedCacheManager();
    }

    /**
     * Cache manager configured from ehcache.xml on the classpath. The same instance goes to both
     * realms and to the security manager, so their cached data sits in one set of caches.
     */
    @Bean
    public EhCacheManager ssoCacheManager() {
        EhCacheManager cacheManager = new EhCacheManager();
        cacheManager.setCacheManagerConfigFile("classpath:ehcache.xml");
        return cacheManager;
    }

    /**
     * Realm that exchanges XML through lunaJaxbMarshaller via securityRestTemplate and
     * securityHttpClientFactory. None of these placeholders has a default, so startup fails if any
     * key is missing from the loaded properties. sys.username and sys.password are passed through
     * as the realm's auth credentials.
     */
    @Bean
    public WebServiceClientRealm webServiceClientRealm(@Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWsUrl,
                                                       @Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWsUrl,
                                                       @Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWsUrl,
                                                       @Value("${webServiceClientRealm.sslCheckURL}") String sslCheckUrl,
                                                       @Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWsUrl,
                                                       @Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWsUrl,
                                                       @Value("${sys.username}") String authUsername,
                                                       @Value("${sys.password}") String authPassword,
                                                       @Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled) {

        WebServiceClientRealm clientRealm = new WebServiceClientRealm();
        clientRealm.setRestTemplate(securityRestTemplate());
        clientRealm.setCacheManager(ssoCacheManager());

        clientRealm.setAuthenticationWebServiceURL(authenticationWsUrl);
        clientRealm.setAuthorizationWebServiceURL(authorizationWsUrl);
        clientRealm.setUserInfoWebServiceURL(userInfoWsUrl);
        clientRealm.setSslCheckURL(sslCheckUrl);
        clientRealm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
        clientRealm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);

        clientRealm.setHttpClientFactory(securityHttpClientFactory());
        clientRealm.setAuthUsername(authUsername);
        clientRealm.setAuthPassword(authPassword);
        // Only this realm receives the authorizationCachingEnabled flag; libraryClientRealm keeps
        // whatever default WebServiceClientRealm has.
        clientRealm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
        return clientRealm;
    }

    /**
     * Second realm with the same URLs and credentials as webServiceClientRealm. It differs only in
     * using libraryRestTemplate and libraryHttpClientFactory, whose marshaller binds this
     * application's User, UserList and RoleProperties types.
     */
    @Bean
    public WebServiceClientRealm libraryClientRealm(@Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWsUrl,
                                                    @Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWsUrl,
                                                    @Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWsUrl,
                                                    @Value("${webServiceClientRealm.sslCheckURL}") String sslCheckUrl,
                                                    @Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWsUrl,
                                                    @Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWsUrl,
                                                    @Value("${sys.username}") String authUsername,
                                                    @Value("${sys.password}") String authPassword) {

        WebServiceClientRealm clientRealm = new WebServiceClientRealm();
        clientRealm.setRestTemplate(libraryRestTemplate());
        clientRealm.setCacheManager(ssoCacheManager());

        clientRealm.setAuthenticationWebServiceURL(authenticationWsUrl);
        clientRealm.setAuthorizationWebServiceURL(authorizationWsUrl);
        clientRealm.setUserInfoWebServiceURL(userInfoWsUrl);
        clientRealm.setSslCheckURL(sslCheckUrl);
        clientRealm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
        clientRealm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);

        clientRealm.setHttpClientFactory(libraryHttpClientFactory());
        clientRealm.setAuthUsername(authUsername);
        clientRealm.setAuthPassword(authPassword);
        return clientRealm;
    }

    /**
     * Both parameters have the same type, so Spring matches them by parameter name to the two
     * beans of those names; renaming a parameter or a bean breaks the match. The list keeps
     * webServiceClientRealm ahead of libraryClientRealm.
     */
    @Bean
    public LunaWebSecurityManager securityManager(WebServiceClientRealm webServiceClientRealm,
                                                  WebServiceClientRealm libraryClientRealm) {
        LunaWebSecurityManager securityManager = new LunaWebSecurityManager();
        securityManager.setRealms(Arrays.<Realm>asList(webServiceClientRealm, libraryClientRealm));
        securityManager.setCacheManager(ssoCacheManager());
        securityManager.setSessionManager(webSessionManager());
        return securityManager;
    }

    /**
     * Builds the servlet filter that applies Shiro to each request. login.mode and
     * media.manager.host have defaults, so both may be absent from the properties.
     */
    @Bean
public ShiroFilterFactoryBean shiroFilter(
        LunaWebSecurityManager securityManager,
        @Value("${login.mode:normal}") String loginMode,
        @Value("${media.manager.host:localhost}") String mediaManagerHost
) {
    ShiroFilterFactoryBean shiroFilterFactoryBean = new ShiroFilterFactoryBean();
    shiroFilterFactoryBean.setSecurityManager(securityManager);
    // Requests refused by the perms or roles filters are sent to the local login page, in both
    // login modes.
    shiroFilterFactoryBean.setUnauthorizedUrl("/login.htm");
    shiroFilterFactoryBean.setLoginUrl("/login.htm");

    // Login mode switch
    if ("shib".equalsIgnoreCase(loginMode)) {
        String loginUrl = "https://" + mediaManagerHost + "/luna/servlet/login?returnUrl=http://" + mediaManagerHost + "/uploader";
        shiroFilterFactoryBean.setLoginUrl(loginUrl);
        System.out.println(">>> Shiro loginUrl set to Shibboleth: " + loginUrl);
    } else {
        shiroFilterFactoryBean.setLoginUrl("/login.htm");
        System.out.println(">>> Shiro loginUrl set to normal: " + "/login.htm");
    }


        // Registers the two custom filters under the names used in the chain definitions below.
        // authc, perms and roles are Shiro's built-in filter names and need no entry here.
        Map<String, Filter> filters = new HashMap<String, Filter>();
        filters.put("login", loginConditionalSslFilter());
        filters.put("local", localAnonymousFilter());
        shiroFilterFactoryBean.setFilters(filters);


        Map<String, String> chains = new LinkedHashMap<String, String>();

        chains.put("/users/find", "local");
        chains.put("/users/find**", "local");
        // authc requires a logged-in subject and redirects others to the login URL. perms then
        // requires the LUNA_Administrator permission from the realms' authorization data.
        chains.put("/users", "authc, perms[LUNA_Administrator]");
        chains.put("/users/**", "authc, perms[LUNA_Administrator]");
        chains.put("/roleproperties", "authc, perms[LUNA_Administrator]");
        chains.put("/credential/**", "authc, perms[LUNA_Administrator]");
        chains.put("/collections", "authc, perms[LUNA_Administrator]");
        // Only this path checks the SuperAdmin role instead of the LUNA_Administrator permission,
        // so an administrator without that role is sent to the unauthorized URL.
        chains.put("/appconfigs", "authc, roles[SuperAdmin]");
        chains.put("/mediagroups", "authc, perms[LUNA_Administrator]");
        chains.put("/presentations", "authc, perms[LUNA_Administrator]");
        chains.put("/ipranges", "authc, perms[LUNA_Administrator]");
        chains.put("/maintenancemode", "authc, perms[LUNA_Administrator]");
        chains.put("/extendedcollectionproperties", "authc, perms[LUNA_Administrator]");
        chains.put("/sharedextendedcollectionprops", "authc, perms[LUNA_Administrator]");
        chains.put("/categories", "authc, perms[LUNA_Administrator]");
        chains.put("/categories/**", "authc, perms[LUNA_Administrator]");

        // The login page goes through the custom login filter rather than authc, so it can be
        // reached before authentication.
        chains.put("/login.htm", "login");
        shiroFilterFactoryBean.setFilterChainDefinitionMap(chains);

        return shiroFilterFactoryBean;
    }

    @Bean
    public ConditionalSslFilter loginConditionalSslFilter() {
        return new ConditionalSslFilter();
    }

    @Bean
    public LocalAnonymousFilter localAnonymousFilter() {
        return new LocalAnonymousFilter();
    }

    /**
     * RestTemplate for the security realm. Converters are tried in list order, so String bodies
     * are handled by the string converter before the XML and JSON converters are considered.
     */
    @Bean
    public RestTemplate securityRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(commonsClientHttpRequestFactory());
        restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(stringHttpMessageConverter(), securityMarshallingConverter(), jsonConverter()));
        return restTemplate;
    }

    @Bean
    public RestTemplate libraryRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(commonsClientHttpRequestFactory());
        restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(stringHttpMessageConverter(), libraryMarshallingConverter(), jsonConverter()));
        return restTemplate;
    }

    /**
     * One request factory shared by both RestTemplates, so both send requests the same way.
     */
    @Bean
    public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
        return new LunaClientHttpRequestFactory();
    }

    @Bean
    public StringHttpMessageConverter stringHttpMessageConverter() {
        return new StringHttpMessageConverter();
    }

    /**
     * Wraps lunaJaxbMarshaller. XML read or written through securityRestTemplate must be one of
     * that marshaller's bound classes.
     */
    @Bean
    public MarshallingHttpMessageConverter securityMarshallingConverter() {
        return new MarshallingHttpMessageConverter(lunaJaxbMarshaller());
    }

    /**
     * Wraps jaxbMarshaller for the library realm's RestTemplate and client factory.
     */
    @Bean
    public MarshallingHttpMessageConverter libraryMarshallingConverter() {
        return new MarshallingHttpMessageConverter(jaxbMarshaller());
    }

    /**
     * Restricting support to application/json drops the +json media types this converter would
     * otherwise also accept.
     */
    @Bean
    public MappingJackson2HttpMessageConverter jsonConverter() {
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setSupportedMediaTypes(Collections.singletonList(MediaType.APPLICATION_JSON));
        return converter;
    }

    /**
     * Marshaller for the library realm. It binds the security types, this application's User,
     * UserList and RoleProperties, and the shared collection types. A class not listed here cannot
     * be read or written as XML through libraryRestTemplate.
     */
    @Bean
    public Jaxb2Marshaller jaxbMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setClassesToBeBound(
                LunaAuthenticationInfo.class,
                LunaAuthorizationInfo.class,
                LunaToken.class,
                User.class,
                UserList.class,
                RoleProperties.class,
                MediaCollection.class,
                SharedMediaCollection.class,
                ExtendedCollectionProperties.class,
                SharedExtendedCollectionProperties.class
        );
        return marshaller;
    }

    /**
     * Marshaller for the security realm. It binds the core User rather than the webadmin User,
     * plus the Change types that jaxbMarshaller lacks.
     */
    @Bean
    public Jaxb2Marshaller lunaJaxbMarshaller() {
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setClassesToBeBound(
                LunaAuthenticationInfo.class,
                LunaAuthorizationInfo.class,
                LunaToken.class,
                com.selmevia.insight.core.domain.User.class,
                MediaCollection.class,
                ExtendedCollectionProperties.class,
                SharedMediaCollection.class,
                ChangeActivity.class, 
                ChangeCollection.class, 
                ChangeItem.class,
		ChangeObject.class, 
                ChangePage.class, 
                ChangeResource.class
        );
        return marshaller;
    }

    /**
     * Uses the same converters in the same order as securityRestTemplate, so the realm's template
     * and its client factory convert bodies alike.
     */
    @Bean
    public LunaSecurityHttpClientFactory securityHttpClientFactory() {
        LunaSecurityHttpClientFactory securityHttpClientFactory = new LunaSecurityHttpClientFactory();
        securityHttpClientFactory.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(stringHttpMessageConverter(),
                securityMarshallingConverter(), jsonConverter()));
        return securityHttpClientFactory;
    }

    /**
     * Mirrors libraryRestTemplate's converter list, with libraryMarshallingConverter in the XML
     * slot.
     */
    @Bean
    public LunaSecurityHttpClientFactory libraryHttpClientFactory() {
        LunaSecurityHttpClientFactory securityHttpClientFactory = new LunaSecurityHttpClientFactory();
        securityHttpClientFactory.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(stringHttpMessageConverter(),
                libraryMarshallingConverter(), jsonConverter()));
        return securityHttpClientFactory;
    }

    /**
     * Together with the advisor below, wraps beans whose methods carry Shiro authorization
     * annotations in proxies, so those checks run on every call.
     */
    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        return new DefaultAdvisorAutoProxyCreator();
    }

    /**
     * Checks annotated methods against the same security manager that the URL filter uses.
     */
    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(LunaWebSecurityManager securityManager) {
        AuthorizationAttributeSourceAdvisor adv = new AuthorizationAttributeSourceAdvisor();
        adv.setSecurityManager(securityManager);
        return adv;
    }

}
