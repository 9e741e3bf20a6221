/*
 * Drives the user administration pages and the user lookup services through the shared MockMvc,
 * then checks the outcome in the USERS table or by signing in. Requests are made as the admin user
 * or as users inserted directly. Every generated name goes through newName, which records it so
 * cleanUp deletes the row even when the test fails or the add was refused. Refusals are read from
 * the errorMsg parameter of a redirect, from the error view's model, from a 405 JSON body, or as a
 * NestedServletException rethrown by the dispatcher. Super admins are counted leaving out the
 * SYSTEM user, and one test runs only when exactly one exists.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.webadmin.domain.FormFieldProperties;
import com.talrabex.webadmin.domain.User;
import com.talrabex.webadmin.service.UserService;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

public class UsersTest extends WebAdminTestBase {

    /**
     * Names handed out by newName, deleted after each test; deleting a name that was never
     * inserted changes nothing.
     */
    private final List<String> created = new ArrayList<>();
    private Cookie admin;

    @Before
    public void signIn() throws Exception {
        admin = login(ADMIN, ADMIN_PASSWORD);
    }

    @After
    public void cleanUp() {
        created.forEach(WebAdminTestBase::deleteUser);
    }

    private String newName() {
        String name = unique("user");
        created.add(name);
        return name;
    }

    private MvcResult perform(MockHttpServletRequestBuilder request, Cookie session) throws Exception {
        return mvc.perform(on(request, session)).andReturn();
    }

    /**
     * Parameters are name, value pairs. Sending an id makes the save an edit of that user; leaving
     * it out makes it an add.
     */
    private MvcResult saveUser(Cookie session, String... params) throws Exception {
        MockHttpServletRequestBuilder request = post(CONTEXT + "/user");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return perform(request, session);
    }

    /** A DELETE with its parameters in a form body, as the users page sends it. */
    private MvcResult deleteWithForm(String path, String body, Cookie session) throws Exception {
        return perform(delete(CONTEXT + path).contentType(MediaType.APPLICATION_FORM_URLENCODED).content(body), session);
    }

    /**
     * For example, ids [4, 9] become "ids=4&ids=9", the repeated parameter that the batch
     * endpoints read as a list.
     */
    private static String idsForm(List<Integer> ids) {
        return ids.stream().map(id -> "ids=" + id).collect(Collectors.joining("&"));
    }

    private static List<Integer> superAdminIds() {
        return jdbc.queryForList("SELECT id FROM USERS WHERE superAdmin = 1 AND username <> 'SYSTEM'", Integer.class);
    }

    private static String errorMsgOf(MvcResult result) throws Exception {
        String location = result.getResponse().getRedirectedUrl();
        // Refusals on the user form come back as a redirect to the users page with the message in
        // errorMsg. The message is URL-decoded from the text after the first "=".
        assertTrue(location, location.startsWith("/webadmin/users?errorMsg="));
        return java.net.URLDecoder.decode(location.substring(location.indexOf('=') + 1), "UTF-8");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void usersPageListsUsersWithoutPasswords() throws Exception {
        // The errorMsg parameter is passed through to the model, which is checked at the end.
        MvcResult result = perform(get(CONTEXT + "/users").param("errorMsg", "shown"), admin);
        assertEquals("users", result.getModelAndView().getViewName());
        List<User> users = (List<User>) result.getModelAndView().getModel().get("userList");
        User seeded = users.stream().filter(u -> u.getUsername().equals(ADMIN)).findFirst().get();
        assertEquals("Administrator", seeded.getCredentialDisplayName());
        // Passwords are blanked to "" for every listed user, not only the seeded one.
        assertTrue(users.stream().allMatch(u -> "".equals(u.getPassword())));
        List<FormFieldProperties> fields = (List<FormFieldProperties>) result.getModelAndView().getModel().get("formFields");
        assertTrue(fields.stream().anyMatch(f -> "superAdmin".equals(f.getName())));
        assertEquals("shown", result.getModelAndView().getModel().get("errorMsg"));
    }

    @Test
    public void addedUserSignsInAndEditKeepsItsPassword() throws Exception {
        String name = newName();
        // The padded name must be trimmed before storing, since the sign-in below uses it without
        // spaces. credentialsId 1 is the admin's credential.
        MvcResult added = saveUser(admin, "username", " " + name + " ", "password", "pw-" + name,
                "credentialsId", "1", "enabled", "true", "firstName", "First");
        assertEquals("users", added.getResponse().getRedirectedUrl());
        login(name, "pw-" + name);

        Integer id = userId(name);
        // An empty password on an edit keeps the stored one, so the old password still signs in
        // afterwards.
        saveUser(admin, "id", id.toString(), "username", name, "password", "", "credentialsId", "1",
                "enabled", "true", "firstName", "Edited");
        assertEquals("Edited", jdbc.queryForObject("SELECT firstName FROM USERS WHERE id = ?", String.class, id));
        login(name, "pw-" + name);

        saveUser(admin, "id", id.toString(), "username", name, "password", "new-" + name, "credentialsId", "1",
                "enabled", "true");
        login(name, "new-" + name);
        // After the change, the old password is refused with 401.
        assertEquals(401, postLogin(name, "pw-" + name).getResponse().getStatus());
    }

    @Test
    public void editAfterAnotherProgramLooksTheUserUpSavesOnTheRetry() throws Exception {
        String name = newName();
        Integer id = insertUser(name, "pw", 1, false);
        // The lookup is made without a session, as another program would make it, before the edit.
        perform(get(CONTEXT + "/getuser").param("username", name), null);
        String[] edit = {"id", id.toString(), "username", name, "password", "", "credentialsId", "1",
                "enabled", "true", "firstName", "Retried"};
        // The same edit is submitted twice, and only the state after the second submission is
        // asserted.
        saveUser(admin, edit);
        saveUser(admin, edit);
        assertEquals("Retried", jdbc.queryForObject("SELECT firstName FROM USERS WHERE id = ?", String.class, id));
        login(name, "pw");
    }

    @Test
    public void anEditTheDatabaseRefusesFailsAndReleasesItsSession() throws Exception {
        String name = newName();
        Integer id = insertUser(name, "pw", 1, false);
        // The address has a valid form but is 60 + 1 + 243 + 4 = 308 characters long, and the test
        // expects it to be refused when the edit is written.
        String longEmail = "u".repeat(60) + "@" + String.join(".", Collections.nCopies(4, "a".repeat(60))) + ".com";
        try {
            saveUser(admin, "id", id.toString(), "username", name, "password", "", "credentialsId", "1",
                    "email", longEmail);
            fail("shown as saved");
        } catch (NestedServletException expected) {
            // The failure must not leave a current DBUtil session behind.
            assertNull(DBUtil.getCurrentSession());
        }
    }

    @Test
    public void aPageOfMoreIdsThanOneQueryTakesIsOnePage() {
        // 2001 ids, with -1 fillers expected to match no user and real users only at both ends of
        // the array.
        Integer[] ids = new Integer[2001];
        Arrays.fill(ids, -1);
        ids[0] = insertUser(newName(), "pw", 1, false);
        ids[2000] = insertUser(newName(), "pw", 1, false);
        // Called on the service bean directly. The assertion expects exactly one user back, the
        // lower of the two real ids, so the ids at both ends of the array are weighed together as
        // one list.
        List<User> page = root.getBean("userService", UserService.class).listUsers(0, 1, ids);
        assertEquals(List.of(Math.min(ids[0], ids[2000])), page.stream().map(User::getId).collect(Collectors.toList()));
    }

    @Test
    public void addRefusesDuplicateNameEmptyPasswordAndInvalidFields() throws Exception {
        // The name is checked against the existing admin user.
        assertEquals("A user with this username already exists.",
                errorMsgOf(saveUser(admin, "username", ADMIN, "password", "x")));
        // A password of one space counts as none for a new user.
        assertEquals("A new user needs a password.", errorMsgOf(saveUser(admin, "username", newName(), "password", " ")));
        // Field validation failures take a different path: the error view, with a return URL to
        // the users page and messages naming the field.
        MvcResult invalid = saveUser(admin, "username", newName(), "password", "x", "email", "not-an-email");
        assertEquals("error", invalid.getModelAndView().getViewName());
        assertEquals("/webadmin/users", invalid.getModelAndView().getModel().get("returnUrl"));
        assertTrue(invalid.getModelAndView().getModel().get("errorMsgs").toString().contains("email"));
    }

    @Test
    public void onlySuperAdminSetsPasswordsAndGrantsSuperAdmin() throws Exception {
        String plainAdmin = newName();
        insertUser(plainAdmin, "pw", 1, false);
        String target = newName();
        Integer targetId = insertUser(target, "pw", 1, false);
        // This admin is not a super admin, so setting another user's password is refused, and the
        // target's old password still works.
        Cookie session = login(plainAdmin, "pw");
        assertEquals("Only a super admin may set the password of an existing user.",
                errorMsgOf(saveUser(session, "id", targetId.toString(), "username", target, "password", "other")));
        login(target, "pw");
        String granted = newName();
        try {
            // Granting superAdmin as a plain admin surfaces as an exception and leaves no user row
            // behind; userId returns null for a missing name.
            saveUser(session, "username", granted, "password", "pw", "superAdmin", "true");
            fail("granted super admin");
        } catch (NestedServletException expected) {
            assertNull(userId(granted));
        }
    }

    @Test
    public void lastSuperAdminKeepsSuperAdmin() throws Exception {
        List<Integer> superAdmins = superAdminIds();
        // Skipped unless the admin is the only super admin other than SYSTEM.
        Assume.assumeTrue(superAdmins.size() == 1);
        String id = superAdmins.get(0).toString();
        assertEquals("The last super admin cannot lose the super admin permission.",
                errorMsgOf(saveUser(admin, "id", id, "username", ADMIN, "password", "")));
        // Deleting the last super admin is refused with 405 and a JSON error body instead of a
        // redirect.
        MvcResult deleted = deleteWithForm("/user", "id=" + id + "&username=" + ADMIN, admin);
        assertEquals(405, deleted.getResponse().getStatus());
        assertEquals("The last super admin cannot be deleted.",
                new JSONObject(deleted.getResponse().getContentAsString()).getString("error"));
    }

    @Test
    public void batchEditAppliesToSelectedAndKeepsASuperAdmin() throws Exception {
        String a = newName();
        String b = newName();
        List<Integer> ids = List.of(insertUser(a, "pw", 1, false), insertUser(b, "pw", 1, false));
        // The repeated ids parameter selects the users, and the field sent, here enabled, is
        // applied to both.
        MvcResult edited = perform(post(CONTEXT + "/users").param("ids", ids.get(0).toString(), ids.get(1).toString())
                .param("enabled", "false"), admin);
        assertEquals("users", edited.getResponse().getRedirectedUrl());
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM USERS WHERE enabled = 1 AND id IN (?, ?)", Integer.class, ids.get(0), ids.get(1)));

        MockHttpServletRequestBuilder unassignAll = post(CONTEXT + "/users");
        // Every super admin's id is sent with no superAdmin value, which would leave none, so the
        // whole batch is refused and at least one remains.
        superAdminIds().forEach(id -> unassignAll.param("ids", id.toString()));
        assertEquals("The last super admin cannot lose the super admin permission.",
                errorMsgOf(perform(unassignAll, admin)));
        assertFalse(superAdminIds().isEmpty());
    }

    @Test
    public void deletesAreRefusedAsWrittenAndOtherwiseDone() throws Exception {
        // Deleting all super admins at once is refused with the same message as the batch edit.
        MvcResult allSuperAdmins = deleteWithForm("/users", idsForm(superAdminIds()), admin);
        assertEquals(405, allSuperAdmins.getResponse().getStatus());
        assertEquals("The last super admin cannot lose the super admin permission.",
                new JSONObject(allSuperAdmins.getResponse().getContentAsString()).getString("error"));

        String plainAdmin = newName();
        Integer plainId = insertUser(plainAdmin, "pw", 1, false);
        // A plain admin may not delete even itself; the refusal is a 405 with a JSON error.
        MvcResult notSuperAdmin = deleteWithForm("/users", "ids=" + plainId, login(plainAdmin, "pw"));
        assertEquals(405, notSuperAdmin.getResponse().getStatus());
        assertEquals("Only a super admin may delete users.",
                new JSONObject(notSuperAdmin.getResponse().getContentAsString()).getString("error"));

        String a = newName();
        String b = newName();
        List<Integer> ids = List.of(insertUser(a, "pw", 1, false), insertUser(b, "pw", 1, false));
        // A super admin deletes by a list of ids on /users or by one id and name on /user. Both
        // answer 200, and all three rows are gone.
        assertEquals(200, deleteWithForm("/users", idsForm(ids), admin).getResponse().getStatus());
        String c = newName();
        Integer cId = insertUser(c, "pw", 1, false);
        assertEquals(200, deleteWithForm("/user", "id=" + cId + "&username=" + c, admin).getResponse().getStatus());
        assertEquals(Integer.valueOf(0), jdbc.queryForObject(
                "SELECT COUNT(*) FROM USERS WHERE id IN (?, ?, ?)", Integer.class, ids.get(0), ids.get(1), cId));
    }

    @Test
    public void lookUpsForOtherPrograms() throws Exception {
        Integer adminId = userId(ADMIN);
        // These lookups are made without a session. The user lookup returns JSON with the password
        // blanked and with the credential id.
        JSONObject user = new JSONObject(perform(get(CONTEXT + "/getuser").param("username", ADMIN), null)
                .getResponse().getContentAsString());
        assertEquals(ADMIN, user.getString("username"));
        assertEquals("", user.getString("password"));
        assertEquals(1, user.getInt("credentialsId"));

        // Name search by prefix. SYSTEM is never returned, so "SYST" gives an empty array.
        JSONArray found = new JSONArray(perform(get(CONTEXT + "/users/find").param("prefix", "adm"), null)
                .getResponse().getContentAsString());
        assertTrue(found.toList().contains(ADMIN));
        assertEquals("[]", perform(get(CONTEXT + "/users/find").param("prefix", "SYST"), null)
                .getResponse().getContentAsString());

        assertTrue(perform(get(CONTEXT + "/file/extensions/allowed").param("username", ADMIN), null)
                .getResponse().getContentAsString().contains("pdf;jpg"));

        // The same endpoint answers in JSON or XML according to the Accept header. Neither answer
        // carries SYSTEM, and the XML has no password element.
        String all = perform(get(CONTEXT + "/getallusers").accept(MediaType.APPLICATION_JSON), null)
                .getResponse().getContentAsString();
        assertTrue(all.contains("\"username\":\"admin\"") && !all.contains("SYSTEM"));
        String xml = perform(get(CONTEXT + "/getallusers").accept(MediaType.APPLICATION_XML), null)
                .getResponse().getContentAsString();
        assertTrue(xml, xml.contains("<username>admin</username>") && !xml.contains("<password"));

        // Looking up by the admin's id returns a users array holding only the admin.
        JSONObject library = new JSONObject(perform(get(CONTEXT + "/getlibraryusers")
                .param("userid", adminId.toString()), null).getResponse().getContentAsString());
        assertEquals(1, library.getJSONArray("users").length());
        assertEquals(ADMIN, library.getJSONArray("users").getJSONObject(0).getString("username"));
    }
}
