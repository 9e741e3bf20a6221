/*
 * Integration tests that drive the credential pages through MockMvc while signed in as the seeded
 * admin, then check the resulting rows directly with jdbc. Each test gets unique names and a new
 * collection inserted in setUp, and cleanUp removes every row those names could have produced. The
 * helpers create a credential through the form and read back roles and permissions in a fixed
 * order for the assertions.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.webadmin.domain.Credential;
import com.talrabex.webadmin.domain.CredentialProperties;
import com.talrabex.webadmin.domain.CredentialRole;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class CredentialsTest extends WebAdminTestBase {

    /**
     * The session cookie from setUp, sent with every request in perform.
     */
    private Cookie admin;
    private String name;
    private String username;
    private String collection;

    @Before
    public void setUp() throws Exception {
        admin = login(ADMIN, ADMIN_PASSWORD);
        name = unique("cred");
        username = unique("user");
        // The "~1~1" suffix gives the collection id the same tilde form that the other ids in the
        // code use.
        collection = unique("coll") + "~1~1";
        jdbc.update("INSERT INTO MEDIACOLLECTIONS (id, collectionName, collectionType) VALUES (?, ?, 'image')",
                collection, "Maps " + collection);
    }

    @After
    public void cleanUp() {
        deleteUser(username);
        // The LIKE pattern matches every role created for the test collection, whatever its role
        // part is, as well as the credential's own role.
        jdbc.update("DELETE FROM CredentialRoles WHERE roleName = ? OR roleName LIKE ?", name, collection + ":%");
        jdbc.update("DELETE FROM RolePermission WHERE roleName = ? OR roleName LIKE ?", name, collection + ":%");
        jdbc.update("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE collectionId = ?", collection);
        // Rows that name the credential or collection are deleted before the collection and the
        // credential themselves.
        jdbc.update("DELETE FROM MEDIACOLLECTIONS WHERE id = ?", collection);
        jdbc.update("DELETE FROM CREDENTIALS WHERE name = ?", name);
    }

    private MvcResult perform(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(on(request, admin)).andReturn();
    }

    private int newCredential() throws Exception {
        // The name is sent with spaces around it, and the lookup below uses the bare name, so this
        // only finds a row if the controller trims it. Otherwise queryForObject throws because
        // there is no row.
        MvcResult result = perform(post(CONTEXT + "/credential/new").param("name", " " + name + " "));
        int id = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, name);
        assertEquals(CONTEXT + "/credential/" + id, result.getResponse().getRedirectedUrl());
        return id;
    }

    private List<String> permissions(String roleName) {
        List<String> permissions = jdbc.queryForList("SELECT permission FROM RolePermission WHERE roleName = ?",
                String.class, roleName);
        // Sorted so assertions do not depend on row order. Natural order puts capitals first, so
        // "Secure" sorts before "edit:template".
        Collections.sort(permissions);
        return permissions;
    }

    private List<String> roles(int id) {
        // Ordered by id, so the list follows the order in which the roles were created.
        return jdbc.queryForList("SELECT roleName FROM CredentialRoles WHERE credentialsId = ? ORDER BY id", String.class, id);
    }

    @Test
    public void pageListAndDelete() throws Exception {
        int id = newCredential();
        // A new credential starts with exactly one role, which is named after the credential.
        assertEquals(List.of(name), roles(id));
        // The bare credential path redirects to one of the credential pages.
        assertTrue(perform(get(CONTEXT + "/credential")).getResponse().getRedirectedUrl().startsWith(CONTEXT + "/credential/"));

        Map<String, Object> model = perform(get(CONTEXT + "/credential/" + id)).getModelAndView().getModel();
        assertEquals(name, ((Credential) model.get("credential")).getName());
        assertTrue(((List<?>) model.get("credRoleList")).isEmpty());
        assertTrue(model.containsKey("formFields") && model.containsKey("secondaryFormFields"));

        // The list endpoint answers a JSON array of name and id pairs, and the new credential is
        // one of them.
        assertTrue(new JSONArray(perform(get(CONTEXT + "/credential/list")).getResponse().getContentAsString()).toList()
                .contains(Map.of("name", name, "id", id)));

        // The edit first gives the credential a permission row, so the checks after the delete
        // show that its permissions are removed along with it.
        perform(post(CONTEXT + "/credential/edit/" + id).param("name", name).param("templateEdit", "true"));
        String next = perform(delete(CONTEXT + "/credential/" + id)).getResponse().getContentAsString();
        // The delete answers the next page to show as a JSON string.
        assertTrue(next, next.matches("\"/webadmin/credential/\\d+\""));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM CREDENTIALS WHERE id = ?", Integer.class, id));
        assertTrue(roles(id).isEmpty());
        assertTrue(permissions(name).isEmpty());
    }

    /** Permissions written by an edit are the ones the credential's users hold at their next sign-in. */
    @Test
    public void editedPermissionsTakeEffectAtNextSignIn() throws Exception {
        int id = newCredential();
        insertUser(username, "pw-" + username, id, false);
        // A 200 here means the login page was shown again, not the 302 that an administrator gets,
        // because the credential has no permissions yet.
        assertEquals(200, postLogin(username, "pw-" + username).getResponse().getStatus());

        perform(post(CONTEXT + "/credential/edit/" + id).param("name", name).param("exportAllowed", "true")
                .param("_fullyRestricted", "on").param("lunaAdministrator", "true").param("templateEdit", "true")
                .param("publisherAccessAllowed", "true"));
        // exportAllowed is stored as a CREDENTIALS column, not as a permission, so it is not in
        // this list.
        assertEquals(List.of("LUNA_Administrator", "Secure", "edit:template"), permissions(name));
        assertEquals(Boolean.TRUE, jdbc.queryForObject("SELECT exportAllowed FROM CREDENTIALS WHERE id = ?", Boolean.class, id));
        // The page parses the stored rows back into CredentialProperties, so only the granted
        // flags come back as true.
        CredentialProperties shown = (CredentialProperties) perform(get(CONTEXT + "/credential/" + id)).getModelAndView()
                .getModel().get("credentialProperties");
        assertTrue(shown.isLunaAdministrator() && shown.isTemplateEdit() && shown.isPublisherAccessAllowed()
                && !shown.isTemplateCreate());

        Cookie user = login(username, "pw-" + username);
        // The user's new sign-in carries LUNA_Administrator, so they can now open the credential
        // page.
        assertEquals(200, mvc.perform(on(get(CONTEXT + "/credential/" + id), user)).andReturn().getResponse().getStatus());

        // unchecked boxes remove the permissions again
        perform(post(CONTEXT + "/credential/edit/" + id).param("name", name));
        assertTrue(permissions(name).isEmpty());
        // Back to 200: with no permissions left, the user is denied again at the next sign-in.
        assertEquals(200, postLogin(username, "pw-" + username).getResponse().getStatus());
    }

    @Test
    public void collectionRolesChangeAndDelete() throws Exception {
        // An empty roleName in the requests below means a role is being added, not replaced.
        int id = newCredential();
        String custom = collection + ":CURATOR";
        // a role no profile defines gets permissions built for it
        perform(post(CONTEXT + "/credential/role/change/" + id).param("roleName", "").param("role", "CURATOR")
                .param("collectionId", collection));
        // The map row records the role for the credential and collection pair.
        assertEquals(List.of(name, custom), roles(id));
        assertEquals(List.of("maxviewres_0:" + collection), permissions(custom));
        assertEquals("CURATOR", jdbc.queryForObject("SELECT role FROM CREDENTIALCOLLECTIONMAP WHERE credentialsId = ? "
                + "AND collectionId = ?", String.class, id, collection));

        JSONObject roles = new JSONObject(perform(get(CONTEXT + "/credential/get/roles").param("collectionId", collection))
                .getResponse().getContentAsString());
        assertEquals("CURATOR", roles.getJSONArray("roles").getString(0));
        // The collection type comes from the row inserted in setUp.
        assertEquals("image", roles.getString("collectionType"));
        List<?> shown = (List<?>) perform(get(CONTEXT + "/credential/" + id)).getModelAndView().getModel().get("credRoleList");
        // The role list shows the collection's name, not its id.
        assertEquals("Maps " + collection, ((CredentialRole) shown.get(0)).getCollectionName());

        // one role per collection: a second role for the same collection is refused
        perform(post(CONTEXT + "/credential/role/change/" + id).param("roleName", "").param("role", "VIEWER")
                .param("collectionId", collection));
        assertEquals(List.of(name, custom), roles(id));

        // changing the role replaces it; a profile role gets the profile's limits in the map
        perform(post(CONTEXT + "/credential/role/change/" + id).param("roleName", custom).param("role", "VIEWER")
                .param("collectionId", collection));
        assertEquals(List.of(name, collection + ":VIEWER"), roles(id));
        // 6 is the maximum viewable resolution that the VIEWER profile puts into the map row.
        assertEquals(6, (int) jdbc.queryForObject("SELECT maxViewableResolution FROM CREDENTIALCOLLECTIONMAP "
                + "WHERE credentialsId = ? AND collectionId = ?", Integer.class, id, collection));

        // This is a GET with the lowercase parameter "rolename". It removes the role and its map
        // row, but leaves the credential's own role.
        perform(get(CONTEXT + "/credential/role/delete/" + id).param("rolename", collection + ":VIEWER"));
        assertEquals(List.of(name), roles(id));
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM CREDENTIALCOLLECTIONMAP WHERE credentialsId = ?",
                Integer.class, id));
    }
}
