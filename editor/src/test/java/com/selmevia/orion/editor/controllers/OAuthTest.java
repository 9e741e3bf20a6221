/*
 * Exercises the developer-app pages and the OAuth 1.0 endpoints. An app is made with a signed-in
 * session. An OAuthAccessor built from its key and secret then signs each request to
 * request_token, access_token and ping, while authorize takes the user's name and password. tokens
 * keeps the latest token and secret on the accessor, so each later call is signed with them.
 * refusals inserts a consumer by JDBC and checks that it is known only once OAuthController.init
 * has run.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.orion.editor.EditorTestBase;

import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** OAuthController's jobs, signed as OAuthClient signs. */
public class OAuthTest extends EditorTestBase {

    /**
     * Callback URL sent with each app and authorize call, and expected back in the redirect's
     * Location header.
     */
    static final String BACK = "http://localhost:9/b";

    MvcResult perform(MockHttpServletRequestBuilder b, Cookie session) throws Exception {
        return mvc.perform(SchemaEditorTest.e(b, session)).andReturn();
    }

    Map<String, Object> createApp(Cookie session, String name) throws Exception {
        // Registered before the call and keyed by name; the duplicate attempt in developerApps
        // registers its own delete.
        afterTest(() -> jdbc.update("DELETE FROM OAUTH_CONSUMERS WHERE consumerName = ?", name));
        return perform(post(CONTEXT + "/e/developers/create").param("appName", name).param("callbackURL", BACK),
                session).getModelAndView().getModel();
    }

    MockHttpServletResponse oauth(OAuthAccessor a, String call, String... params) throws Exception {
        String path = CONTEXT + "/e/oauth/" + call;
        MockHttpServletRequestBuilder b = get(path);
        for (Map.Entry<String, String> p : a.newRequestMessage("GET", "http://localhost" + path,
                OAuth.newList(params)).getParameters()) {
            b.param(p.getKey(), p.getValue());
        }
        return perform(b, null).getResponse();
    }

    static void tokens(OAuthAccessor a, MockHttpServletResponse r) throws Exception {
        // The body is form-encoded; both the request token and the access token land in
        // accessToken, and tokenSecret becomes part of the signing key for later calls.
        Map<String, String> form = OAuth.newMap(OAuth.decodeForm(r.getContentAsString()));
        a.tokenSecret = form.get("oauth_token_secret");
        a.accessToken = form.get("oauth_token");
    }

    static void refused(MockHttpServletResponse r, String problem) {
        assertEquals(401, r.getStatus());
        // The header names the OAuth problem, such as permission_denied or signature_invalid.
        assertTrue(r.getHeader("WWW-Authenticate").contains(problem));
    }

    MvcResult authorize(String token, String user, String password) throws Exception {
        return perform(post(CONTEXT + "/e/oauth/authorize").param("oauth_token", token).param("oauth_callback", BACK)
                .param("username", user).param("password", password), null);
    }

    @Test
    public void developerApps() throws Exception {
        Cookie session = SchemaEditorTest.login(createUser(null, true, null));
        String name = unique("App ");
        Map<String, Object> app = createApp(session, name);
        // The key is the name without spaces, cut to eight characters, plus five word characters:
        // "App 1a2b3c4d" gives "App1a2b3" and five more; the secret is 30 word characters.
        assertTrue(((String) app.get("key")).matches(name.replace(" ", "").substring(0, 8) + "\\w{5}"));
        assertTrue(((String) app.get("secret")).matches("\\w{30}"));
        // The upper-cased name is refused, so name matching ignores case.
        assertEquals("App name already exists.", createApp(session, name.toUpperCase()).get("error"));
        List<OAuthConsumer> apps = (List<OAuthConsumer>) perform(get(CONTEXT + "/e/developers/apps"), session)
                .getModelAndView().getModel().get("appList");
        // The new user owns only this app, so the list holds one entry.
        assertEquals(1, apps.size());
        assertEquals(app.get("secret"), perform(get(CONTEXT + "/e/developers/app/" + apps.get(0).getConsumerId()),
                session).getModelAndView().getModel().get("secret"));
    }

    @Test
    public void oauthFlow() throws Exception {
        String name = unique("Flow ");
        Map<String, Object> app = createApp(SchemaEditorTest.login(createUser(null, true, null)), name);
        String user = createUser(null, true, null);
        SchemaEditorTest.grant(user, "*:entity:*");
        OAuthAccessor a = new OAuthAccessor(new OAuthConsumer(null, (String) app.get("key"),
                (String) app.get("secret"), null));
        tokens(a, oauth(a, "request_token"));
        String token = a.accessToken;
        // A request token that has not been authorized cannot be exchanged yet.
        refused(oauth(a, "access_token", "oauth_token", token), "permission_denied");
        assertEquals(name, perform(get(CONTEXT + "/e/oauth/authorize").param("oauth_token", token), null)
                .getModelAndView().getModel().get("appName"));
        // A wrong password shows the authorize view again instead of redirecting.
        assertEquals("authorize", authorize(token, user, "wrong").getModelAndView().getViewName());
        assertEquals(BACK + "?oauth_token=" + token, authorize(token, user, PASSWORD).getResponse()
                .getHeader("Location"));

        // After authorization, the same request token is exchanged for an access token and secret.
        tokens(a, oauth(a, "access_token", "oauth_token", token));
        String ping = oauth(a, "ping", "oauth_token", a.accessToken, "hello", "world").getContentAsString();
        assertTrue(ping.startsWith("[Your UserId:" + user + "]") && ping.contains("hello: world")
                && ping.contains("DEFAULT~0~0"));
    }

    @Test
    public void refusals() throws Exception {
        String key = unique("key");
        afterTest(() -> jdbc.update("DELETE FROM OAUTH_CONSUMERS WHERE consumerKey = ?", key));
        jdbc.update("INSERT INTO OAUTH_CONSUMERS (consumerName, consumerKey, consumerSecret) VALUES (?, ?, 's')",
                key, key);
        OAuthAccessor a = new OAuthAccessor(new OAuthConsumer(null, key, "s", null));
        // A consumer added straight to the table stays unknown until init is called on the
        // controller bean below.
        refused(oauth(a, "request_token"), "consumer_key_unknown");

        root.getBean(OAuthController.class).init();
        tokens(a, oauth(a, "request_token"));
        // Same key with a wrong secret, so the signature no longer matches.
        refused(oauth(new OAuthAccessor(new OAuthConsumer(null, key, "x", null)), "request_token"),
                "signature_invalid");
    }
}
