/*
 * Rejects malformed media requests by throwing IllegalArgumentException: user and media ids must
 * be unsigned decimal strings that fit in an int, with at most MAX_MEDIA_COUNT media ids. Session
 * and ownership checks are plain boolean tests with no shared state.
 */
package com.selmevia.orion.editor.controllers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stateless validation helpers for media requests.
 */
final class MyMediaRequestValidator {

    /**
     * Upper bound on ids per request: 1000 ids pass, 1001 are rejected.
     */
    static final int MAX_MEDIA_COUNT = 1000;

    private MyMediaRequestValidator() {}

    /**
     * The digit-only pattern rejects signs, spaces and empty text; parseInt then catches values
     * too large for an int, such as "9999999999", and both paths end in the same exception.
     */
    static int parseRequiredUserId(String value) {
        if (value == null || !value.matches("[0-9]+")) {
            throw new IllegalArgumentException("Invalid userId");
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid userId");
        }
    }

    /**
     * A null session id never matches, even a requested id of 0.
     */
    static boolean sessionUserMatches(Integer sessionUserId, int requestedUserId) {
        return sessionUserId != null && sessionUserId.intValue() == requestedUserId;
    }

    /**
     * Fails on the first bad id. Ids keep their original text, order and duplicates, so "007"
     * stays "007"; parsing only proves each fits in an int.
     */
    static List<String> validateMediaIds(Collection<String> values) {
        if (values == null || values.isEmpty() || values.size() > MAX_MEDIA_COUNT) {
            throw new IllegalArgumentException("Invalid media ids");
        }
        List<String> ids = new ArrayList<String>(values.size());
        for (String value : values) {
            if (value == null || !value.matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid media id");
            }
            try {
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid media id");
            }
            ids.add(value);
        }
        return ids;
    }

    /** True only when every requested id appears in the owned set. Empty request is never owned. */
    static boolean ownsAll(Collection<String> requested, Set<String> owned) {
        return requested != null && !requested.isEmpty()
                && owned != null && new HashSet<String>(owned).containsAll(requested);
    }
}
