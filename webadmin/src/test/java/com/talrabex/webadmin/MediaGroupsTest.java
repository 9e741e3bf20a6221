/*
 * Media group tests through MockMvc. Each test works on a group row inserted in setUp for the
 * ADMIN user, and the row is deleted again afterwards.
 */
package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.webadmin.domain.MediaGroup;

import java.util.List;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

public class MediaGroupsTest extends WebAdminTestBase {

    private Cookie admin;
    private String name;
    private int id;

    @Before
    public void setUp() throws Exception {
        admin = login(ADMIN, ADMIN_PASSWORD);
        name = unique("group");
        // The group is owned by ADMIN, so the list test can check the owner's username.
        jdbc.update("INSERT INTO MEDIAGROUPS (userId, displayName) VALUES (?, ?)", userId(ADMIN), name);
        id = jdbc.queryForObject("SELECT id FROM MEDIAGROUPS WHERE displayName = ?", Integer.class, name);
    }

    @After
    public void cleanUp() {
        jdbc.update("DELETE FROM MEDIAGROUPS WHERE id = ?", id);
    }

    private MvcResult edit(String id, String displayName, String userId) throws Exception {
        // Ids are passed as strings, so the tests can send unknown ids such as "-1".
        return mvc.perform(on(post(CONTEXT + "/mediagroup"), admin).param("id", id).param("displayName", displayName)
                .param("userId", userId)).andReturn();
    }

    private String stored() {
        // Joins the name and the owner into one string, so one assertion checks both.
        return jdbc.queryForObject("SELECT CONCAT(displayName, '/', userId) FROM MEDIAGROUPS WHERE id = ?", String.class, id);
    }

    @Test
    public void listShowsOwnersNames() throws Exception {
        @SuppressWarnings("unchecked")
        List<MediaGroup> groups = (List<MediaGroup>) mvc.perform(on(get(CONTEXT + "/mediagroups"), admin)).andReturn()
                .getModelAndView().getModel().get("mediaGroupList");
        // The list model fills in each group's owner username from its userId.
        assertEquals(ADMIN, groups.stream().filter(g -> g.getId() == id).findFirst().get().getUsername());
    }

    @Test
    public void editSavesOnlyForAKnownGroupAndUser() throws Exception {
        String system = String.valueOf(userId("SYSTEM"));
        assertEquals(CONTEXT + "/mediagroups", edit("" + id, name + "x", system).getResponse().getRedirectedUrl());
        assertEquals(name + "x/" + system, stored());

        // An unknown user id changes nothing.
        edit("" + id, name + "y", "-1");
        assertEquals(name + "x/" + system, stored());
        // An unknown group id still redirects to the list.
        assertEquals(CONTEXT + "/mediagroups", edit("-1", name + "z", system).getResponse().getRedirectedUrl());
        // A blank display name gives the error view and leaves the row as it was.
        assertEquals("error", edit("" + id, " ", system).getModelAndView().getViewName());
        assertEquals(name + "x/" + system, stored());
    }

    @Test
    public void deleteAnswersTheListUrl() throws Exception {
        MvcResult result = mvc.perform(on(delete(CONTEXT + "/mediagroup").param("id", "" + id), admin)).andReturn();
        // The delete answers the list URL as a JSON string.
        assertEquals("\"/webadmin/mediagroups\"", result.getResponse().getContentAsString());
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM MEDIAGROUPS WHERE id = ?", Integer.class, id));
    }
}
