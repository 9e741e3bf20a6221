/*
 * Exercises the role properties endpoints end to end through the shared MockMvc and checks their
 * effect directly in the RolePermission, CredentialRoles and CREDENTIALCOLLECTIONMAP tables. Each
 * test gets a fresh collection id and role name from unique and signs in as the admin user. Roles
 * are saved through form posts built by save, while the collection permission service is driven
 * with a hand-built multipart body and no session cookie. Results are read back as sorted
 * permission strings or as the four-count summary from state. cleanUp deletes every row under the
 * test's collection prefixes afterwards.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.webadmin.domain.RoleProperties;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

public class RolePropertiesTest extends WebAdminTestBase {

    /**
     * A fixed collection id that the code treats apart from ordinary collections. Its rows are not
     * under the per-test prefixes, so cleanUp removes them by the exact role name.
     */
    private static final String INDEPENDENT = "DEFAULT~0~0";
    private Cookie admin;
    private String collection;
    private String role;

    @Before
    public void setUp() throws Exception {
        admin = login(ADMIN, ADMIN_PASSWORD);
        collection = unique("coll");
        role = unique("R");
    }

    @After
    public void cleanUp() {
        // The colon in collection + ":%" keeps collection "x" from matching "x3", which gets its
        // own prefix. The third entry has no wildcard and matches only this test's role, so other
        // roles under INDEPENDENT stay.
        for (String prefix : new String[] {collection + ":%", collection + "3:%", INDEPENDENT + ":" + role}) {
            jdbc.update("DELETE FROM RolePermission WHERE roleName LIKE ?", prefix);
            jdbc.update("DELETE FROM CredentialRoles WHERE roleName LIKE ?", prefix);
        }
        // Map rows are keyed by collection id rather than by role name, so they are removed
        // separately for both collections.
        jdbc.update("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE collectionId IN (?, ?)", collection, collection + "3");
    }

    private MvcResult perform(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(on(request, admin)).andReturn();
    }

    /**
     * Parameters come as name, value pairs; an odd count makes params[i + 1] run past the end of
     * the array.
     */
    private MvcResult save(String... params) throws Exception {
        MockHttpServletRequestBuilder request = post(CONTEXT + "/roleproperties");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return perform(request);
    }

    /**
     * Sorted so that tests can compare against a fixed List whatever order the database returns
     * the rows in.
     */
    private List<String> permissions(String roleName) {
        List<String> permissions = jdbc.queryForList("SELECT permission FROM RolePermission WHERE roleName = ?",
                String.class, roleName);
        Collections.sort(permissions);
        return permissions;
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /** The collection permission web service, called as PermissionSetupRequester calls it. */
    private MockHttpServletResponse setUpCollection(String profiles, String lcid, String xml) throws Exception {
        // The multipart body is written by hand with boundary "b" and carries a username part and
        // a mediaCollection XML part. When xml is null, a minimal document with lcid as its id is
        // built. A non-null xml is sent as given, so malformed input can be tried.
        String body = "--b\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\n" + ADMIN + "\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"mediaCollection\"\r\n\r\n"
                + (xml != null ? xml : "<mediaCollection><id>" + lcid + "</id><collectionId>7</collectionId>"
                        + "<collectionName>Maps</collectionName></mediaCollection>") + "\r\n--b--\r\n";
        // Sent with a null session, so no sign-in cookie goes with it; profiles becomes the path
        // segment that picks the profile set.
        return mvc.perform(on(post(CONTEXT + "/" + profiles + "/roleproperties"), null)
                .contentType("multipart/form-data; boundary=b").content(body)).andReturn().getResponse();
    }

    @Test
    public void saveListAndDeleteARole() throws Exception {
        String roleName = collection + ":" + role;
        // An empty roleName means a new role, stored as collection:role. The combined entity flag
        // expands to create and edit permissions, and the resolutions become maxexportres_5 and
        // maxviewres_7, all suffixed with the collection id.
        assertEquals(CONTEXT + "/roleproperties", save("collectionId", collection, "role", role, "roleName", "",
                "editorEntityAddEditCombined", "true", "editorMediaView", "true", "maxExportResolution", "5",
                "maxViewableResolution", "7").getResponse().getRedirectedUrl());
        assertEquals(List.of("create:entity:" + collection, "edit:entity:" + collection, "maxexportres_5:" + collection,
                "maxviewres_7:" + collection, "view:media:" + collection), permissions(roleName));

        // The list page exposes its roles in the model under rolePropertiesList. The saved role is
        // found by its full name, and its flags are read back from the stored permissions.
        @SuppressWarnings("unchecked")
        List<RoleProperties> listed = (List<RoleProperties>) perform(get(CONTEXT + "/roleproperties")).getModelAndView()
                .getModel().get("rolePropertiesList");
        RoleProperties shown = listed.stream().filter(rp -> rp.getRoleName().equals(roleName)).findFirst().get();
        assertTrue(shown.isEditorEntityAddEditCombined() && shown.isEditorMediaView());
        assertFalse(shown.isEditorMediaAddEditCombined() || shown.isEditorEntityDelete());
        assertEquals(5, shown.getMaxExportResolution());

        // editing replaces the permissions and the maps of the credentials holding the role
        jdbc.update("INSERT INTO CredentialRoles (credentialsId, roleName) VALUES (-5, ?)", roleName);
        // Passing the existing roleName makes this an edit. Only editorEntityRead is sent, so the
        // earlier five permissions are replaced by read:entity and maxviewres_0; no maxexportres
        // entry is stored when maxExportResolution is absent. Credential -5 was given the role
        // just above, to check that its map row is rewritten too.
        save("collectionId", collection, "role", role, "roleName", roleName, "editorEntityRead", "true");
        assertEquals(List.of("maxviewres_0:" + collection, "read:entity:" + collection), permissions(roleName));
        assertEquals(role, jdbc.queryForObject("SELECT role FROM CREDENTIALCOLLECTIONMAP WHERE credentialsId = -5 AND "
                + "collectionId = ?", String.class, collection));

        // An empty role name is rejected with the error view rather than a redirect.
        assertEquals("error", save("collectionId", collection, "role", "").getModelAndView().getViewName());

        // Deleting by roleName removes both the permissions and every credential's hold on the
        // role.
        perform(delete(CONTEXT + "/roleproperties").param("roleName", roleName));
        assertTrue(permissions(roleName).isEmpty());
        assertEquals(0, count("SELECT COUNT(*) FROM CredentialRoles WHERE roleName = ?", roleName));
    }

    @Test
    public void independentMediaGetNoRecordOrAuthorityPermissions() throws Exception {
        // Five editor flags are sent for INDEPENDENT, but only the source read and media view ones
        // survive, plus the maxviewres_0 that every saved role gets. Entity and authority
        // permissions are dropped for this collection.
        save("collectionId", INDEPENDENT, "role", role, "editorEntityRead", "true", "editorEntityAddEditCombined", "true",
                "editorAuthorityRead", "true", "editorMediaView", "true", "editorSourceRead", "true");
        assertEquals(List.of("maxviewres_0:" + INDEPENDENT, "read:source:" + INDEPENDENT, "view:media:" + INDEPENDENT),
                permissions(INDEPENDENT + ":" + role));
    }

    @Test
    public void aNewDefaultRoleClearsTheCollectionsOldOne() throws Exception {
        // Roles A and B live under the same collection, so flagging B as default must clear A's
        // flag. B's 2 default rows are view:media and maxviewres_0.
        save("collectionId", collection, "role", "A", "defaultRole", "true", "editorMediaView", "true");
        save("collectionId", collection, "role", "B", "defaultRole", "true", "editorMediaView", "true");
        assertEquals(0, count("SELECT COUNT(*) FROM RolePermission WHERE roleName = ? AND defaultRole = 1", collection + ":A"));
        assertEquals(2, count("SELECT COUNT(*) FROM RolePermission WHERE roleName = ? AND defaultRole = 1", collection + ":B"));
    }

    @Test
    public void permissionServiceSetsUpProfilesOnceAndPurgesOneCollection() throws Exception {
        // The default profile set yields, per state, 3 roles holding 50 permissions in total, 1
        // credential role and 1 map row. The service reports creation both as status 201 and in
        // the LunaStatus header.
        MockHttpServletResponse created = setUpCollection("default", collection, null);
        assertEquals(201, created.getStatus());
        assertEquals("created", created.getHeader("LunaStatus"));
        assertEquals("3/50/1/1", state(collection));
        assertEquals(1, count("SELECT COUNT(*) FROM RolePermission WHERE roleName = ? AND defaultRole = 1 AND permission = ?",
                collection + ":VIEWER", "read:entity:" + collection));
        // the ADMIN profile goes to the requesting user's credential
        assertEquals("ADMIN", jdbc.queryForObject("SELECT role FROM CREDENTIALCOLLECTIONMAP WHERE credentialsId = 1 AND "
                + "collectionId = ? AND ? IN (SELECT roleName FROM CredentialRoles WHERE credentialsId = 1)", String.class,
                collection, collection + ":ADMIN"));
        // Calling again for the same collection still answers 201 and leaves the counts unchanged,
        // so the profiles are not created twice.
        assertEquals(201, setUpCollection("default", collection, null).getStatus());
        assertEquals("3/50/1/1", state(collection));

        // A second collection, whose id is the first id plus "3", is set up with the restricted
        // profiles, giving 2 roles and 30 permissions. It checks that the purge below keeps to
        // exact ids.
        assertEquals(201, setUpCollection("restricted", collection + "3", null).getStatus());
        // A truncated XML document fails with status 420 and LunaStatus "failed".
        MockHttpServletResponse failed = setUpCollection("default", null, "<mediaCollection><id>");
        assertEquals(420, failed.getStatus());
        assertEquals("failed", failed.getHeader("LunaStatus"));

        // purging collection "x" leaves collection "x3" alone
        assertEquals(200, mvc.perform(on(delete(CONTEXT + "/collection/all/roleproperties/" + collection), null))
                .andReturn().getResponse().getStatus());
        // After the purge every count for the collection is zero, while the "3" collection keeps
        // its 2/30/1/1.
        assertEquals("0/0/0/0", state(collection));
        assertEquals("2/30/1/1", state(collection + "3"));
    }

    @Test
    public void purgeRemovesRolesNoCredentialHoldsOfThatCollectionOnly() throws Exception {
        // Each save stores view:media and maxviewres_0, so each role has 2 permissions and no
        // credential holds either role.
        save("collectionId", collection, "role", role, "editorMediaView", "true");
        save("collectionId", collection + "3", "role", role, "editorMediaView", "true");
        // In SQL LIKE, "_" matches any single character. This request checks that the purge does
        // not read the id as a pattern that would also match collection + "3".
        mvc.perform(on(delete(CONTEXT + "/collection/all/roleproperties/" + collection + "_"), null));
        assertEquals(2, permissions(collection + "3:" + role).size());
        // The exact id then removes the unheld role of that collection.
        mvc.perform(on(delete(CONTEXT + "/collection/all/roleproperties/" + collection), null));
        assertTrue(permissions(collection + ":" + role).isEmpty());
    }

    /** Roles, permissions, credential roles and credential maps of a collection. */
    private String state(String lcid) {
        // Returns "roles/permissions/credential roles/map rows" as one string, e.g. "3/50/1/1".
        // The first three counts match role names by lcid + ":%", and the last matches map rows by
        // exact collection id.
        return jdbc.queryForObject("SELECT CONCAT((SELECT COUNT(DISTINCT roleName) FROM RolePermission WHERE roleName LIKE ?),"
                + " '/', (SELECT COUNT(*) FROM RolePermission WHERE roleName LIKE ?), '/', (SELECT COUNT(*) FROM CredentialRoles"
                + " WHERE roleName LIKE ?), '/', (SELECT COUNT(*) FROM CREDENTIALCOLLECTIONMAP WHERE collectionId = ?))",
                String.class, lcid + ":%", lcid + ":%", lcid + ":%", lcid);
    }
}
