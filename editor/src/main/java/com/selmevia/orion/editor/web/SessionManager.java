/*
 * Static helpers over request and session attributes. Readers use getSession(false), so they never
 * create a session and return null when none exists. Writers use getSession(), which creates one
 * when it is needed. Per-collection values are keyed by a prefix plus the collection id's
 * toString, so each collection has its own attribute.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.Authenticable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * What the editor keeps for a caller: the authenticated entity (for the request, and in the session
 * for later calls), the current collection and the user's sort and thumbnail fields per collection.
 */
public final class SessionManager {

    private static final String AUTHENTICATED_ENTITY = "authenticatedEntity";
    private static final String CURRENT_COLLECTION = "currentCollection";
    private static final String COLLECTION_IDS_IN_CONTEXT = "collectionIdsInContext";
    /**
     * The colon ends the prefix, and the id's text completes the key: an id printing as a~b gives
     * "userSortFields:a~b".
     */
    private static final String SORT_FIELDS = "userSortFields:";
    private static final String THUMBNAIL_FIELDS = "userThumbnailFields:";

    private SessionManager() {
    }

    public static void setAuthenticatedEntity(HttpServletRequest request, Authenticable entity) {
        // getAuthenticatedEntity reads the request copy first, so it holds for the rest of this
        // request even if the session attribute is later removed.
        request.setAttribute(AUTHENTICATED_ENTITY, entity);
        request.getSession().setAttribute(AUTHENTICATED_ENTITY, entity);
    }

    /** The entity of this request, else the session's, else null. */
    public static Authenticable getAuthenticatedEntity(HttpServletRequest request) {
        Object entity = request.getAttribute(AUTHENTICATED_ENTITY);
        // With no request attribute and no session this gives null without creating a session; the
        // cast fails if another type was stored under the name.
        return (Authenticable) (entity != null ? entity : get(request, AUTHENTICATED_ENTITY));
    }

    public static void setCurrentCollection(HttpServletRequest request, String lunaCollectionId) {
        request.getSession().setAttribute(CURRENT_COLLECTION, lunaCollectionId);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getCollectionIdsInContext(HttpServletRequest request) {
        // The unchecked cast does not check the elements; a list of other types fails only when an
        // element is read as a String.
        return (List<String>) get(request, COLLECTION_IDS_IN_CONTEXT);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getUserSortFields(HttpServletRequest request, LunaCollectionId lunaCollectionId) {
        // Returns null until setUserSortFields has been called for this collection in the current
        // session.
        return (List<String>) get(request, SORT_FIELDS + lunaCollectionId);
    }

    public static void setUserSortFields(HttpServletRequest request, LunaCollectionId lunaCollectionId,
            List<String> fields) {
        request.getSession().setAttribute(SORT_FIELDS + lunaCollectionId, fields);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getUserThumbnailFields(HttpServletRequest request, LunaCollectionId lunaCollectionId) {
        return (List<String>) get(request, THUMBNAIL_FIELDS + lunaCollectionId);
    }

    public static void setUserThumbnailFields(HttpServletRequest request, LunaCollectionId lunaCollectionId,
            List<String> fields) {
        request.getSession().setAttribute(THUMBNAIL_FIELDS + lunaCollectionId, fields);
    }

    private static Object get(HttpServletRequest request, String name) {
        // Passing false keeps reads from creating a session for callers that have stored nothing.
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }
}
