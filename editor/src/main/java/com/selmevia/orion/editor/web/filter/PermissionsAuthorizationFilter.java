/*
 * Extends Shiro's permissions filter. mappedValue is the permission list configured for the
 * matched path. When the path carries a collection, the subject must hold every permission scoped
 * to that collection. Otherwise the parent filter decides.
 */
package com.selmevia.orion.editor.web.filter;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;

/**
 * The "perms" filter: each listed permission is checked for the collection named in the path (the
 * segment holding '~'), so "read:entity" on /e/edit/a~b~c/12 asks for "read:entity:a~b~c"; a
 * permission without a collection part grants it for every collection. Paths without a collection
 * are checked as Shiro's own filter does.
 */
public class PermissionsAuthorizationFilter extends org.apache.shiro.web.filter.authz.PermissionsAuthorizationFilter {

    @Override
    public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue)
            throws IOException {
        String collection = null;
        // Only the first segment containing '~' counts, so for /e/a~b/c~d the collection is a~b.
        for (String segment : WebUtils.getPathWithinApplication(WebUtils.toHttp(request)).split("/")) {
            if (segment.contains("~")) {
                collection = segment;
                break;
            }
        }
        String[] perms = (String[]) mappedValue;
        // A mapping with no permissions also goes to the parent, even when the path carries a
        // collection.
        if (collection == null || perms == null) {
            return super.isAccessAllowed(request, response, mappedValue);
        }
        Subject subject = getSubject(request, response);
        // Every permission must hold; an empty array grants access because the loop never denies.
        for (String perm : perms) {
            if (!subject.isPermitted(perm + ":" + collection)) {
                return false;
            }
        }
        return true;
    }
}
