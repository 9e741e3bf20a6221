/*
 * Wires the editor's security and outbound HTTP stack into Spring. Shiro's security manager
 * combines a realm that authenticates and authorizes by calling remote web services, a
 * cookie-based web session manager and an Ehcache cache manager. The filter factory maps URL
 * patterns to named filter chains: anonymous access, caller-IP allowlists, login checks and
 * permission checks. A RestTemplate and the realm's client factory share one set of message
 * converters, including a JAXB marshaller bound to the domain classes that are exchanged as XML.
 * An advisor with an auto-proxy creator applies Shiro's authorization annotations to Spring beans.
 */
package com.selmevia.orion.editor.config;

import com.selmevia.orion.editor.web.filter.PermissionsAuthorizationFilter;
import com.selmevia.orion.editor.web.filter.TrustedCallerFilter;
import com.selmevia.security.client.LunaClientHttpRequestFactory;
import com.selmevia.security.client.filter.ConditionalSslFilter;
import com.selmevia.security.client.realm.LunaSecurityHttpClientFactory;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.eis.EnterpriseCacheSessionDAO;
import org.apache.shiro.spring.LifecycleBeanPostProcessor;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.servlet.SimpleCookie;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.client.RestTemplate;

@Configuration
public class SecurityConfig {

    /* ******* Shiro security layer ************ */

    @Bean
    public LifecycleBeanPostProcessor lifecycleBeanPostProcessor() {
        // Calls init and destroy on Spring-managed Shiro objects that implement Shiro's
        // Initializable and Destroyable interfaces, so their lifecycle follows the application
        // context.
        return new LifecycleBeanPostProcessor();
    }

    @Bean
    public EnterpriseCacheSessionDAO sessionDAO() {
        // Sessions are held in a cache rather than a database. The security manager passes its
        // cache manager to the session manager, which hands it to this DAO, so sessions end up in
        // the Ehcache-backed manager.
        return new EnterpriseCacheSessionDAO();
    }

    @Bean
    public SimpleCookie simpleCookie() {
        // The session id travels in this cookie. Path "/" sends it on every path of the host, not
        // only under the application's context path.
        SimpleCookie cookie = new SimpleCookie("SSOcookie");
        cookie.setPath("/");
        return cookie;
    }

    @Bean
    public DefaultWebSessionManager webSessionManager() {
        // An unknown or expired session id from the cookie would otherwise raise an exception
        // during lookup. Returning null instead lets the request go on as if it carried no
        // session.
        DefaultWebSessionManager mgr = new DefaultWebSessionManager() {
            @Override
            protected Session retrieveSession(SessionKey sessionKey) throws UnknownSessionException {
                try {
                    return super.retrieveSession(sessionKey);
                } catch (Exception ex) {
                    // Prevent an error when the session doesn't exist
                    return null;
                }
            }
        };
        // Because this class is a proxied @Configuration, calling another @Bean method here
        // returns the container's single instance, not a fresh object.
        mgr.setSessionDAO(sessionDAO());
        mgr.setSessionIdCookie(simpleCookie());
        // 8 × 60 × 60 × 1000 = 28,800,000 ms. The product fits in an int, well below its
        // 2,147,483,647 limit.
        mgr.setGlobalSessionTimeout(8 * 60 * 60 * 1000); // 8 hours measured in milliseconds
        return mgr;
    }

    @Bean
    public MemoryConstrainedCacheManager shiroCacheManager() {
        return new MemoryConstrainedCacheManager();
    }

    @Bean
    public EhCacheManager ssoCacheManager() {
        EhCacheManager eh = new EhCacheManager();
        // The cache layout comes from ehcache.xml on the classpath. Both the realm and the
        // security manager receive this same singleton through ssoCacheManager().
        eh.setCacheManagerConfigFile("classpath:ehcache.xml");
        return eh;
    }

    @Bean
    public WebServiceClientRealm webServiceClientRealm(
            @Value("${webServiceClientRealm.authenticationWebServiceURL}") String authenticationWsUrl,
            @Value("${webServiceClientRealm.authorizationWebServiceURL}") String authorizationWsUrl,
            @Value("${webServiceClientRealm.userInfoWebServiceURL}") String userInfoWsUrl,
            @Value("${webServiceClientRealm.sslCheckURL}") String sslCheckUrl,
            @Value("${webServiceClientRealm.authorizationCacheWebServiceURL}") String authorizationCacheWsUrl,
            @Value("${webServiceClientRealm.authenticationCacheWebServiceURL}") String authenticationCacheWsUrl,
            @Value("${sys.username}") String authUsername, @Value("${sys.password}") String authPassword,
            @Value("${webServiceClientRealm.authorizationCachingEnabled}") boolean authorizationCachingEnabled) {
        // None of these placeholders has a default, so startup fails if any of these properties is
        // missing. The realm reaches every configured URL through the shared RestTemplate and the
        // HTTP client factory below.
        WebServiceClientRealm realm = new WebServiceClientRealm();
        realm.setRestTemplate(restTemplate());
        realm.setCacheManager(ssoCacheManager());
        realm.setAuthenticationWebServiceURL(authenticationWsUrl);
        realm.setAuthorizationWebServiceURL(authorizationWsUrl);
        realm.setUserInfoWebServiceURL(userInfoWsUrl);
        realm.setSslCheckURL(sslCheckUrl);
        realm.setAuthorizationCacheWebServiceURL(authorizationCacheWsUrl);
        realm.setAuthenticationCacheWebServiceURL(authenticationCacheWsUrl);
        // This factory gets the string, XML and JSON converters but not the form converter that
        // the RestTemplate also carries.
        realm.setHttpClientFactory(httpClientSecurityFactory());
        realm.setAuthUsername(authUsername);
        realm.setAuthPassword(authPassword);
        realm.setAuthorizationCachingEnabled(authorizationCachingEnabled);
        return realm;
    }

    @Bean
    public LunaSecurityHttpClientFactory httpClientSecurityFactory() {
        LunaSecurityHttpClientFactory f = new LunaSecurityHttpClientFactory();
        f.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), marshallingConverter(), jsonConverter()));
        return f;
    }

    @Bean
    public LunaWebSecurityManager securityManager(WebServiceClientRealm realm) {
        LunaWebSecurityManager mgr = new LunaWebSecurityManager();
        mgr.setRealm(realm);
        // Setting the cache manager before the session manager does not matter for the outcome.
        // Shiro applies the cache manager to the session manager at whichever of the two setters
        // runs last.
        mgr.setCacheManager(ssoCacheManager());
        mgr.setSessionManager(webSessionManager());
        return mgr;
    }

    @Bean(name = "shiroFilter")
    public ShiroFilterFactoryBean shiroFilter(LunaWebSecurityManager securityManager,
            PermissionsAuthorizationFilter permsFilter, ConditionalSslFilter loginFilter,
            @Qualifier("libraryTrustedCallerFilter") TrustedCallerFilter libraryTrustedCallerFilter,
            @Qualifier("uploaderTrustedCallerFilter") TrustedCallerFilter uploaderTrustedCallerFilter) {

        // Requests that need authentication and have none are redirected to /e/login by the
        // "authc" filter.
        ShiroFilterFactoryBean bean = new ShiroFilterFactoryBean();
        bean.setSecurityManager(securityManager);
        bean.setLoginUrl("/e/login");

        // Register filters by name
        Map<String, Filter> filters = new HashMap<>();
        // These names are the ones used in the chain definitions below. "anon" and "authc" are
        // Shiro's built-in filters and need no registration.
        filters.put("perms", permsFilter);
        filters.put("login", loginFilter);
        filters.put("trustedCaller", libraryTrustedCallerFilter);
        filters.put("uploaderTrustedCaller", uploaderTrustedCallerFilter);
        bean.setFilters(filters);

        Map<String, String> chains = new LinkedHashMap<>();

        // Web service paths used by the Uploader are restricted to trusted caller IPs
        chains.put("/e/uploaderwebservice/**", "uploaderTrustedCaller");
        // Both uploader paths come first, so no later /e/ pattern can apply a login check to them.
        chains.put("/e/uploaderfilereceiver/**", "uploaderTrustedCaller");

        // Web services and API calls that skip authentication, and library calls
        // restricted to trusted caller IPs
        chains.put("/e/oauth/**", "anon");
        chains.put("/e/api/**", "anon");
        chains.put("/e/library/**", "trustedCaller");
        chains.put("/e/security/**", "anon");

        // New records
        chains.put("/e/edit/*/new", "authc, perms[create:entity]"); // e/edit/{cid}/new

        // Get records (view and edit screens)
        chains.put("/e/edit/**", "authc, perms[read:entity]"); // e/edit/{cid}/{rid}/...
        chains.put("/e/replace/**", "authc, perms[edit:entity]"); // e/replace/{cid}/{rid}

        // Getting media details and updating media details
        chains.put("/e/*/media/getMediaEdit", "authc, perms[view:media]");
        chains.put("/e/*/media/media/saveMediaDetails", "authc, perms[edit:media]");

        // Supplemental files
        chains.put("/e/*/media/deleteSuppl", "authc, perms[delete:source]");
        chains.put("/e/*/media/supplemental", "authc, perms[create:source]");
        chains.put("/e/*/media/**", "authc, perms[view:media]");

        // The rest of Media falls to here
        chains.put("/e/media/**", "authc");

        // RECORDS
        chains.put("/e/*/record/get/**", "authc, perms[read:entity]");
        chains.put("/e/*/record/delete/**", "authc, perms[delete:entity]");
        chains.put("/e/*/record/copy/**", "authc, perms[create:entity]");
        chains.put("/e/*/record/save/**", "authc, perms[edit:entity]");

        // import
        chains.put("/e/import/**", "authc, perms[media:edit], perms[create:media]");

        // template modification
        chains.put("/e/template/add**", "authc, perms[create:template]");
        chains.put("/e/template/delete**", "authc, perms[delete:template]");
        chains.put("/e/template/edit/**", "authc, perms[edit:template]");

        // distribution publishing
        chains.put("/e/distribution/template**", "anon");
        chains.put("/e/collection/distribution**", "anon");
        chains.put("/e/record/distribution/all", "anon");

        // Require authentication for the rest of the URLs under /e/
        chains.put("/e/**", "authc");

        // Solr
        chains.put("/solr/**", "authc");

        // Custom login shiro filter
        chains.put("/login", "login");

        // A path that matches no pattern runs through none of the chain filters named here.
        bean.setFilterChainDefinitionMap(chains);

        return bean;
    }

    @Bean
    public PermissionsAuthorizationFilter lunaPermissionsAuthorizationFilter() {
        // Injected by type into shiroFilter as the "perms" filter.
        return new PermissionsAuthorizationFilter();
    }

    @Bean
    public ConditionalSslFilter loginConditionalSslFilter() {
        // Injected by type into shiroFilter as the "login" filter.
        return new ConditionalSslFilter();
    }

    @Bean
    public TrustedCallerFilter libraryTrustedCallerFilter(
            // Comma-delimited list of IPs for which to allow pre-authorized access.
            @Value("${library.trustedCallerIps:127.0.0.1,::1}") String ips,
            @Value("${library.rejectProxiedRequests:true}") boolean rejectProxied) {
        // rejectProxied=true by default -- Trusted caller IPs defined
        // should not use a reverse proxy to make internal requests
        TrustedCallerFilter filter = new TrustedCallerFilter();
        // Two beans of this type exist, which is why shiroFilter picks each one by @Qualifier.
        // When the property is absent, the allowlist defaults to IPv4 and IPv6 loopback. The
        // filter is given its property key as its allowlist name.
        filter.setAllowlistName("library.trustedCallerIps");
        filter.setRejectProxiedRequests(rejectProxied);
        filter.setTrustedCallerIps(ips);
        return filter;
    }

    @Bean
    public TrustedCallerFilter uploaderTrustedCallerFilter(
            // Comma-delimited list of IPs for which to allow pre-authorized access.
            @Value("${uploader.trustedCallerIps:127.0.0.1,::1}") String ips,
            @Value("${uploader.rejectProxiedRequests:true}") boolean rejectProxied) {
        // rejectProxied=true by default -- Trusted caller IPs defined
        // should not use a reverse proxy to make internal requests
        TrustedCallerFilter filter = new TrustedCallerFilter();
        // Same setup as the library filter, but read from the uploader.* properties. It guards
        // only the two uploader web service paths.
        filter.setAllowlistName("uploader.trustedCallerIps");
        filter.setRejectProxiedRequests(rejectProxied);
        filter.setTrustedCallerIps(ips);
        return filter;
    }

    /* *************** HTTP client beans ******************* */

    @Bean
    public RestTemplate restTemplate() {
        RestTemplate rt = new RestTemplate();
        // Outgoing requests are built by this request factory rather than the JDK default.
        rt.setRequestFactory(commonsClientHttpRequestFactory());
        // This replaces RestTemplate's default converters. For each body, the first converter in
        // this list that supports the type and media type is used, so a String is handled by the
        // string converter before JAXB or Jackson are tried.
        rt.setMessageConverters(Arrays.asList(stringHttpMessageConverter(), marshallingConverter(), jsonConverter(),
                formHttpMessageConverter()));
        return rt;
    }

    @Bean
    public LunaClientHttpRequestFactory commonsClientHttpRequestFactory() {
        return new LunaClientHttpRequestFactory();
    }

    @Bean
    public StringHttpMessageConverter stringHttpMessageConverter() {
        return new StringHttpMessageConverter();
    }

    @Bean
    public MarshallingHttpMessageConverter marshallingConverter() {
        // Only handles classes bound in jaxbMarshaller, because the marshaller's supports check
        // looks at that list.
        return new MarshallingHttpMessageConverter(jaxbMarshaller());
    }

    @Bean
    public MappingJackson2HttpMessageConverter jsonConverter() {
        MappingJackson2HttpMessageConverter c = new MappingJackson2HttpMessageConverter();
        c.setSupportedMediaTypes(List.of(MediaType.APPLICATION_JSON));
        return c;
    }

    @Bean
    public FormHttpMessageConverter formHttpMessageConverter() {
        return new FormHttpMessageConverter();
    }

    /**
     * Registered under both names so that it can be injected by either one.
     */
    @Bean(name = {"jaxbMarshaller", "jaxb2Marshaller"})
    public Jaxb2Marshaller jaxbMarshaller() {
        Jaxb2Marshaller m = new Jaxb2Marshaller();
        // All these classes form one JAXB context. A new type exchanged as XML must be added here,
        // or the marshalling converter will not claim it.
        m.setClassesToBeBound(new Class[] {com.selmevia.insight.core.domain.User.class,
                com.selmevia.insight.core.domain.MediaCollection.class,
                com.selmevia.security.LunaAuthenticationInfo.class,
                com.selmevia.security.LunaAuthorizationInfo.class, com.selmevia.security.LunaToken.class,

                // inscribe domain
                com.selmevia.inscribe.domain.Collection.class,
                com.selmevia.inscribe.domain.FileImportStatus.class,
                com.selmevia.inscribe.domain.ImageResFile.class, com.selmevia.inscribe.domain.Lps.class,
                com.selmevia.inscribe.domain.LunaCollectionId.class, com.selmevia.inscribe.domain.Media.class,
                com.selmevia.inscribe.domain.MediaBatch.class,
                com.selmevia.inscribe.domain.MediaBatchElement.class, com.selmevia.inscribe.domain.Sps.class,
                com.selmevia.inscribe.domain.BatchRestrictionOptions.class,

                // inscribe list wrappers
                com.selmevia.inscribe.domain.jaxb.CollectionList.class,
                com.selmevia.inscribe.domain.jaxb.FileImportStatusList.class,
                com.selmevia.inscribe.domain.jaxb.ImageResFileList.class,
                com.selmevia.inscribe.domain.jaxb.MediaBatchList.class,
                com.selmevia.inscribe.domain.jaxb.MediaList.class,
                com.selmevia.inscribe.domain.jaxb.StringMap.class,
                com.selmevia.inscribe.domain.PublishEntity.class,

                // editor domain
                com.selmevia.orion.editor.domain.InscribeMedia.class,
                com.selmevia.orion.editor.domain.InscribeMediaRecord.class,

                // editor list wrappers
                com.selmevia.orion.editor.domain.jaxb.BatchSupplMediaList.class,
                com.selmevia.orion.editor.domain.jaxb.InscribeMediaList.class,
                com.selmevia.orion.editor.domain.jaxb.InscribeMediaRecordList.class,
                com.selmevia.orion.editor.domain.jaxb.StringList.class,
                com.selmevia.orion.editor.domain.jaxb.ResultList.class,
                com.selmevia.orion.editor.domain.InscribeMediaSearchResult.class,

                // RestResult classes
                com.selmevia.inscribe.domain.rest.RestError.class,
                com.selmevia.inscribe.domain.rest.RestResult.class,
                com.selmevia.inscribe.domain.rest.RestResults.class});
        return m;
    }

    @Bean
    public DefaultAdvisorAutoProxyCreator defaultAdvisorAutoProxyCreator() {
        // Wraps beans in proxies whenever an advisor in the context matches them. Together with
        // the advisor below, this makes Shiro's authorization annotations on bean methods take
        // effect.
        return new DefaultAdvisorAutoProxyCreator();
    }

    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAdvisor(LunaWebSecurityManager securityManager) {
        // Checks annotations such as @RequiresPermissions against the subject through this
        // security manager, the same one behind the URL filters.
        AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        return advisor;
    }

}
