/*
 * The contract for storing and querying RolePermission rows. The rows can be looked up by role
 * name, credential name or collection id. The two-argument list methods page the results through
 * offset and resultSize, and there are bulk add and delete variants keyed by role name or
 * collection id.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.RolePermission;

import java.util.List;

public interface RolePermissionService {

    void addRolePermission(RolePermission rolePermission);

    void addAllRolePermissions(List<RolePermission> rolePermissionList);

    void deleteRolePermission(RolePermission rolePermission);

    void updateDefaultRoleByCollectionId(String collectionId);

    void deleteRolePermissionByRoleName(String roleName);

    void deleteRolePermissionByCollectionId(String lcid);

    List<RolePermission> listRolePermissions();

    List<RolePermission> listRolePermissions(Integer offset, Integer resultSize);

    List<RolePermission> getRolePermissionsByCredentialName(String credentialName);

    List<RolePermission> getRolePermissionsByCredentialName(String credentialName, Integer offset, Integer resultSize);

    List<RolePermission> getRolePermissionsByRoleName(String roleName);

    List<RolePermission> getRolePermissionsByCollectionId(String lcid);
}
