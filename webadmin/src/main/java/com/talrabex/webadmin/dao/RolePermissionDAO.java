/*
 * Declares role-permission persistence: transaction bracketing, single writes, and paged, sorted
 * lists filtered by role name, credential name or collection. The static helper builds the pattern
 * the collection query needs, so callers and implementations share one escaping rule.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.RolePermission;

import java.util.List;

public interface RolePermissionDAO {

    void beginTransaction();

    void commitTransaction();

    void save(RolePermission rolePermission);

    void delete(RolePermission rolePermission);

    List<RolePermission> getRolePermissionList(Integer firstResult, Integer maxResult, boolean isAscendingOrder);

    /** The permissions held under the credential's own name. */
    List<RolePermission> getCredentialPermissionList(Integer firstResult, Integer maxResult, String credentialName,
                                                     boolean isAscendingOrder);

    List<RolePermission> getRolePermissionByRoleName(Integer firstResult, Integer maxResult, boolean isAscendingOrder,
                                                     String roleName);

    /** The permissions of the roles "collectionId:..." of one collection. */
    List<RolePermission> getRolePermissionByCollectionId(Integer firstResult, Integer maxResult, boolean isAscendingOrder,
                                                         String collectionId);

    /** The LIKE pattern (escape '!') of the roles "collectionId:...": "a_c" does not match the roles of "abc". */
    static String collectionRolesPattern(String collectionId) {
        // Each '!', '%' or '_' gets a '!' before it ($0 is the whole match), then ':%' is
        // appended, e.g. "x%y" becomes "x!%y:%"; a null id throws NullPointerException.
        return collectionId.replaceAll("[!%_]", "!$0") + ":%";
    }
}
