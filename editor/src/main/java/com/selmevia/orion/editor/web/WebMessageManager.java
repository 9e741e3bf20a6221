/*
 * Resolves a message key through MessageManager using the request's locale; a null request throws
 * NullPointerException.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

/** Messages in the caller's locale. */
public final class WebMessageManager {

    private WebMessageManager() {
    }

    public static String getMessage(MessageManager.MessageKeys key, HttpServletRequest request) {
        return MessageManager.getMessage(key, request.getLocale());
    }
}
