/*
 * Records the signed-in user in the servlet session under the two fixed attribute names below.
 * Both setters call getSession(), which creates a session when the request has none, so either
 * call also starts a session.
 */
package com.talrabex.webadmin;

import com.selmevia.insight.core.domain.User;

import javax.servlet.http.HttpServletRequest;

/** What the login leaves in the HTTP session. */
public class SessionManager {

    public static final String USERNAME = "username";
    public static final String AUTHENTICATED_ENTITY = "authenticatedEntity";

    public static void setUsername(HttpServletRequest request, String username) {
        request.getSession().setAttribute(USERNAME, username);
    }

    public static void setAuthenticatedEntity(HttpServletRequest request, User user) {
        request.getSession().setAttribute(AUTHENTICATED_ENTITY, user);
    }
}
