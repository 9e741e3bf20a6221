/*
 * Sign-in tests. MockMvc covers the form, the successful redirect, a wrong password and denial of
 * an account without administrator rights. One test starts the real webapp in embedded Jetty and
 * follows automatic sign-in over HTTP.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.io.File;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

public class LoginTest extends WebAdminTestBase {

    @Test
    public void loginPageShowsTheForm() throws Exception {
        // A null cookie sends the request anonymously. The frame header has to be present on the
        // login page itself.
        mvc.perform(on(get(CONTEXT + "/login.htm"), null)).andExpect(status().isOk())
                .andExpect(view().name("login")).andExpect(model().attributeExists("formFields"))
                .andExpect(header().string("X-Frame-Options", "DENY"));
    }

    @Test
    public void seededAdminLandsOnCredentialWithASession() throws Exception {
        MvcResult result = postLogin(ADMIN, ADMIN_PASSWORD);
        assertEquals(302, result.getResponse().getStatus());
        // Success redirects to the absolute credential URL, and the session travels in the
        // SSOcookie cookie.
        assertEquals("http://localhost/webadmin/credential", result.getResponse().getRedirectedUrl());
        Cookie session = result.getResponse().getCookie("SSOcookie");
        assertNotNull(session);
        // the session is signed in: a page behind authc answers instead of sending to the login page
        mvc.perform(on(get(CONTEXT + "/users"), session)).andExpect(status().isOk()).andExpect(view().name("users"));
        // The same page without the cookie redirects to the login page.
        mvc.perform(on(get(CONTEXT + "/users"), null)).andExpect(status().is3xxRedirection());
    }

    /** Through web.xml in Jetty, as jetty:run serves it, so that the users page is rendered. */
    @Test
    public void automaticSignInRendersTheUsersPageSignedIn() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back from the connector
        // below.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext war = new WebAppContext("src/main/webapp", CONTEXT);
        // the app and its libraries loaded by the webapp itself, as jetty:run loads them (an ehcache manager of its own)
        war.setExtraClasspath(Arrays.stream(System.getProperty("surefire.test.class.path").split(File.pathSeparator))
                .filter(p -> !p.matches(".*(test-classes|/org/eclipse/jetty/|/org/mortbay/jasper/|/javax/servlet/).*"))
                .collect(Collectors.joining(",")));
        // JettyJasperInitializer sets up JSP compilation so the pages can render.
        war.setAttribute("org.eclipse.jetty.containerInitializers",
                List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        // Only jstl jars on the container classpath are scanned, so their tag libraries are found.
        war.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
        war.addBean(new ServletContainerInitializersStarter(war), true);
        // If the webapp fails to start, server.start() throws and the test fails there instead of
        // at a later request.
        war.setThrowUnavailableOnStartupException(true);
        server.setHandler(war);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + CONTEXT;
            // The CookieManager keeps the session cookie between the two requests.
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "/login.htm"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=" + ADMIN + "&password=" + ADMIN_PASSWORD
                            + "&autoLogin=true")).build(), HttpResponse.BodyHandlers.ofString());
            // The client follows no redirects by default, so this 200 and the Users heading come
            // from the sign-in response itself.
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<h1>Users</h1>"));
            assertEquals(200, client.send(HttpRequest.newBuilder(URI.create(base + "/users")).build(),
                    HttpResponse.BodyHandlers.discarding()).statusCode());
        } finally {
            // Runs even when an assertion fails, so the port and threads are released.
            server.stop();
        }
    }

    @Test
    public void wrongPasswordAnswers401WithTheError() throws Exception {
        MvcResult result = postLogin(ADMIN, "not-" + ADMIN_PASSWORD);
        // A wrong password gives 401 with the login view and an error attribute on the request.
        assertEquals(401, result.getResponse().getStatus());
        assertEquals("login", result.getModelAndView().getViewName());
        assertNotNull(result.getRequest().getAttribute("error"));
    }

    @Test
    public void accountWithoutLunaAdministratorIsDenied() throws Exception {
        String credential = unique("cred");
        // A credential with no permission rows, so it has no LUNA_Administrator.
        jdbc.update("INSERT INTO CREDENTIALS (name) VALUES (?)", credential);
        Integer credentialsId = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, credential);
        String username = unique("user");
        try {
            insertUser(username, "pw-" + username, credentialsId, false);
            MvcResult result = postLogin(username, "pw-" + username);
            // A correct password without administrator rights gives 200 and the login view with
            // the denial flag, not 401.
            assertEquals(200, result.getResponse().getStatus());
            assertEquals("login", result.getModelAndView().getViewName());
            assertTrue((Boolean) result.getModelAndView().getModel().get("webAdminAccessDenied"));
        } finally {
            // The user is removed before the credential it refers to.
            deleteUser(username);
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentialsId);
        }
    }
}
