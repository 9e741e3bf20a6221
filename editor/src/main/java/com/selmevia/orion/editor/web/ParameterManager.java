/*
 * Reads paging input from the request. NumberUtils.toInt turns a missing, empty or non-numeric
 * value into the default, so "abc" gives defaultOffset; negative numbers pass through unchanged.
 */
package com.selmevia.orion.editor.web;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/** Request parameters with defaults. */
public final class ParameterManager {

    private ParameterManager() {
    }

    /** The "pageOffset" parameter, or the default when it is missing or not a number. */
    public static int getPageOffset(HttpServletRequest request, int defaultOffset) {
        return NumberUtils.toInt(request.getParameter("pageOffset"), defaultOffset);
    }
}
