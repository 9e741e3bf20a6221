/*
 * Drives the template editor's web endpoints through MockMvc, signing in by posting to the login
 * url so that later requests carry the session cookie the sign-in returns. Helpers create users in
 * the database, grant permissions to their roles, and create templates through the creation form.
 * Each template's deletion is registered with afterTest, so the shared repository is cleared after
 * every test. The tests then read and write a template's entities as JSON, check names, delete
 * templates and post XML to the distribution endpoint. They assert the status codes, redirects and
 * view models that each kind of caller gets.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.selmevia.orion.editor.EditorTestBase;
import com.selmevia.orion.editor.domain.service.Editor;

import java.util.Collection;

import javax.servlet.http.Cookie;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The template editor (SchemaEditor) signed in through the real Shiro chain. */
public class SchemaEditorTest extends EditorTestBase {

    /**
     * Role name passed to createUser for template managers. A user with this role alone is refused
     * when saving JSON (403) and when deleting (401) below; manager() adds the permissions that
     * make the calls succeed.
     */
    static final String MANAGER = "LUNA_TemplateManager";

    /**
     * Sets the context path and the /e servlet path so the request url splits the same way as
     * under the deployed servlet mapping. A null session sends the request with no cookie, as a
     * signed-out caller.
     */
    static MockHttpServletRequestBuilder e(MockHttpServletRequestBuilder b, Cookie session) {
        b.contextPath(CONTEXT).servletPath("/e");
        return session == null ? b : b.cookie(session);
    }

    /**
     * Inserts one RolePermission row per permission. manager() passes the user name as the role,
     * so the permissions belong to that user alone.
     */
    static void grant(String role, String... permissions) {
        for (String p : permissions) {
            jdbc.update("INSERT INTO RolePermission (roleName, permission) VALUES (?, ?)", role, p);
        }
    }

    /** Signs in through the authc filter's login url; returns the session cookie. */
    static Cookie login(String user) throws Exception {
        // Posts the user name and the shared test password to the login url with no cookie. A
        // successful sign-in answers with a 302 redirect, and that response carries the session in
        // the SSOcookie cookie.
        MvcResult r = mvc.perform(e(post(CONTEXT + "/e/login"), null).param("username", user)
                .param("password", PASSWORD)).andReturn();
        assertEquals(302, r.getResponse().getStatus());
        return r.getResponse().getCookie("SSOcookie");
    }

    /**
     * Creates a user with the template manager role and grants the create, edit and delete
     * template permissions under the user's own name, so this caller may perform every template
     * action tested here.
     */
    String manager() {
        String user = createUser(MANAGER, true, null);
        grant(user, "create:template", "edit:template", "delete:template");
        return user;
    }

    /**
     * Performs the request for the given session, or with no session when it is null, and returns
     * the raw response for status and redirect checks.
     */
    MockHttpServletResponse call(MockHttpServletRequestBuilder b, Cookie session) throws Exception {
        return mvc.perform(e(b, session)).andReturn().getResponse();
    }

    /**
     * Creates a template through the creation form under a unique name that contains a space; when
     * source is given, the new template copies that template's entities. The form redirects to the
     * template's page with the space encoded, e.g. a name "tpl x" goes to .../e/template/tpl%20x.
     */
    String newTemplate(Cookie session, String source) throws Exception {
        String name = unique("tpl ");
        // The deletion is registered before the request is made, so the template is removed even
        // if an assertion below fails.
        afterTest(() -> root.getBean(Editor.class).getRepository().deleteTemplate(name));
        MockHttpServletRequestBuilder b = post(CONTEXT + "/e/template/new/creation").param("templateName", name)
                .param("templateDescription", "made by a test");
        MockHttpServletResponse r = call(source == null ? b : b.param("sourceTemplateName", source), session);
        assertEquals(302, r.getStatus());
        assertEquals(CONTEXT + "/e/template/" + name.replace(" ", "%20"), r.getRedirectedUrl());
        return name;
    }

    /**
     * Returns a template's entities as a JSON array string, which callers either parse or search
     * for a field name.
     */
    String json(String name, Cookie session) throws Exception {
        return call(get(CONTEXT + "/e/template/json/" + name), session).getContentAsString();
    }

    @Test
    public void signInPageAtTheLoginUrlShowsAFailedSignIn() throws Exception {
        // A GET on the login url renders the signin view. A POST with a wrong password stays on
        // that view and sets the shiroLoginFailure request attribute instead of redirecting.
        assertEquals("signin", mvc.perform(e(get(CONTEXT + "/e/login"), null)).andReturn().getModelAndView().getViewName());
        MvcResult failed = mvc.perform(e(post(CONTEXT + "/e/login"), null).param("username", createUser(null, true, null))
                .param("password", "wrong")).andReturn();
        assertEquals("signin", failed.getModelAndView().getViewName());
        assertNotNull(failed.getRequest().getAttribute("shiroLoginFailure"));
    }

    @Test
    public void pagesShowTemplateNamesAndRedirectAsWritten() throws Exception {
        Cookie manager = login(manager());
        String name = newTemplate(manager, null);

        // The templates list redirects to some template's page. Which template comes first is not
        // fixed, so only the prefix is checked.
        String first = call(get(CONTEXT + "/e/template/templates"), manager).getRedirectedUrl();
        assertTrue(first, first.startsWith(CONTEXT + "/e/template/"));
        MvcResult page = mvc.perform(e(get(CONTEXT + "/e/template/" + name), manager)).andReturn();
        assertEquals("schemaEditor", page.getModelAndView().getViewName());
        assertEquals(name, page.getModelAndView().getModel().get("templateName"));
        assertTrue(((Collection<?>) page.getModelAndView().getModel().get("templates")).contains(name));
        MvcResult all = mvc.perform(e(get(CONTEXT + "/e/template/all"), manager)).andReturn();
        // The all view forwards to the editor JSP with the same template list, which includes the
        // new template.
        assertEquals("/WEB-INF/views/schemaEditor.jsp", all.getResponse().getForwardedUrl());
        assertTrue(((Collection<?>) all.getModelAndView().getModel().get("templates")).contains(name));

        // no template manager: both go to the home page; not signed in: to the login url
        Cookie plain = login(createUser(null, true, null));
        // A signed-in user without the manager role is redirected to the host root for both pages
        // instead of getting an error status.
        assertEquals("http://localhost", call(get(CONTEXT + "/e/template/templates"), plain).getRedirectedUrl());
        assertEquals("http://localhost", call(get(CONTEXT + "/e/template/" + name), plain).getRedirectedUrl());
        // With no session cookie, the authentication filter sends the request to the login url.
        assertTrue(call(get(CONTEXT + "/e/template/all"), null).getRedirectedUrl().endsWith("/e/login"));
    }

    @Test
    public void templateEditedThroughJsonIsKeptCopiedAndUsedAsCollectionSchema() throws Exception {
        // Derives a collection number from the clock, from 100000 to 899999 for a positive clock
        // value, so that repeated runs differ. The collection id wraps it in ~ separators, e.g.
        // 77~123456~1.
        int uniqueId = 100000 + (int) (System.nanoTime() % 800000);
        String cid = "77~" + uniqueId + "~1";
        String user = manager();
        // Grants edit permission on this one collection id; it is held while the
        // collection-template page is opened at the end.
        grant(user, "edit:collection:" + cid);
        Cookie session = login(user);
        String name = newTemplate(session, null);
        JSONArray entities = JSONArray.fromObject(json(name, session));
        // A template created without a source already has entities, and the first one is named
        // work.
        assertEquals("work", entities.getJSONObject(0).getString("name"));

        String field = unique("f");
        // Appends a field with a unique name to the first entity and posts the whole array back as
        // the value parameter. Both the answer and a fresh read contain the field.
        JSONObject added = new JSONObject().element("name", field).element("display_name", "Added");
        entities.getJSONObject(0).getJSONArray("fields").add(added);
        MockHttpServletResponse saved = call(post(CONTEXT + "/e/template/json/" + name)
                .param("value", entities.toString()), session);
        assertEquals(200, saved.getStatus());
        assertTrue(saved.getContentAsString().contains(field));
        assertTrue(json(name, session).contains("\"" + field + "\""));

        // a field name used twice is refused with 304 and the template stays as it was
        entities.getJSONObject(1).getJSONArray("fields").add(added);
        // The same field object now sits in the second entity as well, so one field name appears
        // in two entities of the template.
        assertEquals(304, call(post(CONTEXT + "/e/template/json/" + name).param("value", entities.toString()),
                session).getStatus());
        String kept = json(name, session);
        // indexOf equal to lastIndexOf shows the name occurs exactly once, so only the first save
        // was stored.
        assertTrue(kept.indexOf(field) > 0 && kept.indexOf(field) == kept.lastIndexOf(field));
        Cookie viewer = login(createUser(MANAGER, true, null));
        // A template manager without edit:template is refused with 403, even when posting an empty
        // array.
        assertEquals(403, call(post(CONTEXT + "/e/template/json/" + name).param("value", "[]"), viewer).getStatus());

        // Copying from the edited template carries the added field into the new template.
        String copy = newTemplate(session, name);
        assertTrue(json(copy, session).contains("\"" + field + "\""));

        // a collection naming the template: its schema, and the collection-template page
        jdbc.update("INSERT INTO COLLECTIONS (uniqueId, collectionId, name, templateName) VALUES (?, ?, ?, ?)",
                uniqueId, cid, "Template test", name);
        // Only the collection row is deleted here; the template it names is removed by the cleanup
        // that newTemplate registered.
        afterTest(() -> jdbc.update("DELETE FROM COLLECTIONS WHERE uniqueId = ?", uniqueId));
        // The library schema is read with no session and returns XML that holds the template's
        // field names and the collection id.
        String schema = mvc.perform(e(get(CONTEXT + "/e/library/schema").param("collectionId", cid), null))
                .andReturn().getResponse().getContentAsString();
        assertTrue(schema, schema.contains("<name>" + field + "</name>") && schema.contains(cid));

        MvcResult page = mvc.perform(e(get(CONTEXT + "/e/template/collectiontemplate/" + cid), session)).andReturn();
        // The collection-template page sets the string "true" in its model and lists collection
        // ids instead of template names, leaving out the default collection.
        assertEquals("true", page.getModelAndView().getModel().get("isCollectionTemplate"));
        assertTrue(((Collection<?>) page.getModelAndView().getModel().get("templates")).contains(cid));
        assertFalse(((Collection<?>) page.getModelAndView().getModel().get("templates")).contains("DEFAULT~0~0"));
    }

    @Test
    public void namesAreCheckedAndTemplatesDeleted() throws Exception {
        Cookie session = login(manager());
        String name = newTemplate(session, null);
        // The existing-name check answers 302 for a taken name, 406 for the same name with a
        // leading 9, and 200 with an empty body for a free name.
        String path = CONTEXT + "/e/template/json/existing/";
        assertEquals(302, call(get(path + name), session).getStatus());
        assertEquals(406, call(get(path + "9" + name), session).getStatus());
        MockHttpServletResponse free = call(get(path + unique("free")), session);
        assertEquals(200, free.getStatus());
        assertEquals("", free.getContentAsString());

        Cookie plain = login(createUser(MANAGER, true, null));
        // Deleting needs delete:template. The role alone gets 401, while the granted manager gets
        // a redirect and the template is gone from the editor.
        assertEquals(401, call(get(CONTEXT + "/e/template/delete").param("templateName", name), plain).getStatus());
        assertEquals(302, call(get(CONTEXT + "/e/template/delete").param("templateName", name), session).getStatus());
        assertNull(root.getBean(Editor.class).getTemplate(name));
    }

    @Test
    public void distributionStoresTemplateXmlForPermittedCallers() throws Exception {
        // The stored template takes its name from the XML display_name, so the repository entry is
        // deleted under that name after the test.
        String name = unique("Dist");
        afterTest(() -> root.getBean(Editor.class).getRepository().deleteTemplate(name));
        String xml = "<template><entities><entity><name>w</name><display_name>" + name
                + "</display_name><type>Record</type><fields><field><name>t</name></field></fields></entity>"
                + "</entities></template>";
        // createUser receives the permission string where other tests pass a role name.
        // Credentials travel in the Authc header, and no session cookie is sent.
        String creator = createUser("create:template", true, null);
        MockHttpServletResponse r = call(post(CONTEXT + "/e/distribution/template").contentType("application/xml")
                .header("Authc", authc(creator, PASSWORD)).content(xml), null);
        assertEquals(201, r.getStatus());
        assertEquals("created", r.getHeader("LibraryManagerStatus"));
        // The stored template maps the Record entity type to the entity named w.
        assertEquals("w", root.getBean(Editor.class).getTemplate(name).getEntityName(
                com.selmevia.orion.editor.domain.Template.entityType.Record));
        // XML without a display name makes no template, and the answer says so
        MockHttpServletResponse failed = call(post(CONTEXT + "/e/distribution/template").contentType("application/xml")
                .header("Authc", authc(creator, PASSWORD)).content(xml.replace("<display_name>" + name
                + "</display_name>", "")), null);
        // The failure answers status 420 with failed in LibraryManagerStatus, where success gave
        // 201 with created.
        assertEquals(420, failed.getStatus());
        assertEquals("failed", failed.getHeader("LibraryManagerStatus"));

        String other = createUser(null, true, null);
        // A user created without that permission gets 401 for the same XML.
        assertEquals(401, call(post(CONTEXT + "/e/distribution/template").contentType("application/xml")
                .header("Authc", authc(other, PASSWORD)).content(xml), null).getStatus());
    }
}
