/*
 * Starts the webadmin application inside the test JVM and gives subclasses three things: the
 * shared MockMvc, a JdbcTemplate over the application's own DataSource, and helpers to sign in and
 * to write users directly. startWebAdmin first starts SignInStandIn and points the
 * webServiceClientRealm URLs at it. It then builds the root and child contexts and the filter
 * chain, so every later request passes through sign-in checks against that service. The static
 * fields stay set across test classes.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.standin.SignInStandIn;
import com.talrabex.webadmin.config.AppConfig;
import com.talrabex.webadmin.config.WebMvcConfig;

import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.filter.FormContentFilter;

/**
 * Webadmin joined as WEB-INF/web.xml joins it: AppConfig as the root context (through ContextLoader, as DBUtil
 * reads it), WebMvcConfig as the DispatcherServlet's child context, the shiroFilter proxy and the
 * FormContentFilter in front; the sign-in stand-in runs in-process and the real MariaDB `luna` is used.
 * Started once per test JVM.
 */
public abstract class WebAdminTestBase {

    protected static final String CONTEXT = "/webadmin";
    protected static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/luna";
    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "Admin-1234";

    protected static MockMvc mvc;
    protected static JdbcTemplate jdbc;
    protected static AnnotationConfigWebApplicationContext root;

    /**
     * Synchronized so that the null check and the build happen as one step when classes start in
     * parallel; later calls return at once.
     */
    @BeforeClass
    public static synchronized void startWebAdmin() throws Exception {
        if (mvc != null) {
            return;
        }
        // Port 0 lets the system pick a free port, which getPort reads back for the URLs below.
        SignInStandIn standIn = SignInStandIn.start(0, JDBC_URL, "root", "");
        String security = "http://localhost:" + standIn.getPort() + "/security/";
        // Set before any context is built, so the realm settings resolve to this service's port
        // when the root context starts.
        System.setProperty("webServiceClientRealm.authenticationWebServiceURL", security + "authenticate");
        System.setProperty("webServiceClientRealm.authorizationWebServiceURL", security + "authorize");
        System.setProperty("webServiceClientRealm.userInfoWebServiceURL", security + "userinfo");
        System.setProperty("webServiceClientRealm.sslCheckURL", security + "sslcheck");
        System.setProperty("webServiceClientRealm.authorizationCacheWebServiceURL", security + "cache/authorization");
        System.setProperty("webServiceClientRealm.authenticationCacheWebServiceURL", security + "cache/authentication");

        // Resources are resolved from src/main/webapp relative to the working directory, so tests
        // must run from the module folder.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.setContextPath(CONTEXT);
        root = new AnnotationConfigWebApplicationContext();
        root.register(AppConfig.class);
        // ContextLoader refreshes root and publishes it on the servlet context, where code looking
        // up the root web context finds it.
        new ContextLoader(root).initWebApplicationContext(servletContext);

        // The child context holds the web configuration and sees root's beans through setParent.
        // It is refreshed by hand, since no DispatcherServlet does so here.
        AnnotationConfigWebApplicationContext child = new AnnotationConfigWebApplicationContext();
        child.setParent(root);
        child.setServletContext(servletContext);
        child.register(WebMvcConfig.class);
        child.refresh();

        // The proxy looks up the shiroFilter bean in root, and the target lifecycle setting makes
        // init and destroy reach that filter.
        DelegatingFilterProxy shiroFilter = new DelegatingFilterProxy("shiroFilter", root);
        shiroFilter.setTargetFilterLifecycle(true);
        shiroFilter.init(new MockFilterConfig(servletContext, "shiroFilter"));
        // Filter order matters: sign-in checks run first, then FormContentFilter parses form
        // bodies of DELETE, PUT and PATCH requests.
        mvc = MockMvcBuilders.webAppContextSetup(child).addFilters(shiroFilter, new FormContentFilter()).build();
        jdbc = new JdbcTemplate(root.getBean(DataSource.class));
    }

    /** A request to path under the webadmin context, in the given session (may be null). */
    protected static MockHttpServletRequestBuilder on(MockHttpServletRequestBuilder builder, Cookie session) {
        // MockMvc requires the context path to prefix the request URI, so paths passed in must
        // already begin with CONTEXT.
        builder.contextPath(CONTEXT);
        return session == null ? builder : builder.cookie(session);
    }

    protected static MvcResult postLogin(String username, String password) throws Exception {
        return mvc.perform(on(post(CONTEXT + "/login.htm"), null).param("username", username)
                .param("password", password)).andReturn();
    }

    /** Signs in and returns the session cookie. */
    protected static Cookie login(String username, String password) throws Exception {
        MvcResult result = postLogin(username, password);
        assertEquals(302, result.getResponse().getStatus());
        // Signing in answers with a 302 redirect, and the session is the SSOcookie set on that
        // redirect.
        return result.getResponse().getCookie("SSOcookie");
    }

    protected static String unique(String prefix) {
        // The suffix is System.nanoTime modulo 10^11 written in base 36; for example, a remainder
        // of 35 becomes "z".
        return prefix + Long.toString(System.nanoTime() % 100000000000L, 36);
    }

    /** A user row written as the sign-in stand-in reads it; returns its id. */
    protected static int insertUser(String username, String password, int credentialsId, boolean superAdmin) {
        // The row is enabled and not tied to domain authentication, with the password stored
        // through PasswordEncryptUtils.digest; the id is then read back by name.
        jdbc.update("INSERT INTO USERS (credentialsId, username, password, enabled, minimalClientSide, "
                + "domainAuthenticationRequired, superAdmin) VALUES (?, ?, ?, 1, 1, 0, ?)", credentialsId, username,
                com.selmevia.insight.core.utils.PasswordEncryptUtils.digest(password), superAdmin ? 1 : 0);
        return userId(username);
    }

    protected static Integer userId(String username) {
        // Returns null when no row has the name, which tests use to check that an add did not
        // happen.
        return jdbc.query("SELECT id FROM USERS WHERE username = ?", rs -> rs.next() ? rs.getInt(1) : null, username);
    }

    protected static void deleteUser(String username) {
        jdbc.update("DELETE FROM USERS WHERE username = ?", username);
    }
}
