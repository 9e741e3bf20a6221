package com.talrabex.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.test.web.servlet.MvcResult;

public class LoginTest extends WebAdminTestBase {

    @Test
    public void loginPageShowsTheForm() throws Exception {
        mvc.perform(on(get(CONTEXT + "/login.htm"), null)).andExpect(status().isOk())
                .andExpect(view().name("login")).andExpect(model().attributeExists("formFields"))
                .andExpect(header().string("X-Frame-Options", "DENY"));
    }

    @Test
    public void seededAdminLandsOnCredentialWithASession() throws Exception {
        MvcResult result = postLogin(ADMIN, ADMIN_PASSWORD);
        assertEquals(302, result.getResponse().getStatus());
        assertEquals("http://localhost/webadmin/credential", result.getResponse().getRedirectedUrl());
        Cookie session = result.getResponse().getCookie("SSOcookie");
        assertNotNull(session);
        // the session is signed in: a page behind authc answers instead of sending to the login page
        mvc.perform(on(get(CONTEXT + "/users"), session)).andExpect(status().isOk()).andExpect(view().name("users"));
        mvc.perform(on(get(CONTEXT + "/users"), null)).andExpect(status().is3xxRedirection());
    }

    @Test
    public void wrongPasswordAnswers401WithTheError() throws Exception {
        MvcResult result = postLogin(ADMIN, "not-" + ADMIN_PASSWORD);
        assertEquals(401, result.getResponse().getStatus());
        assertEquals("login", result.getModelAndView().getViewName());
        assertNotNull(result.getRequest().getAttribute("error"));
    }

    @Test
    public void accountWithoutLunaAdministratorIsDenied() throws Exception {
        String credential = unique("wa1c");
        jdbc.update("INSERT INTO CREDENTIALS (name) VALUES (?)", credential);
        Integer credentialsId = jdbc.queryForObject("SELECT id FROM CREDENTIALS WHERE name = ?", Integer.class, credential);
        String username = unique("wa1u");
        try {
            insertUser(username, "pw-" + username, credentialsId, false);
            MvcResult result = postLogin(username, "pw-" + username);
            assertEquals(200, result.getResponse().getStatus());
            assertEquals("login", result.getModelAndView().getViewName());
            assertTrue((Boolean) result.getModelAndView().getModel().get("webAdminAccessDenied"));
        } finally {
            deleteUser(username);
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentialsId);
        }
    }
}
