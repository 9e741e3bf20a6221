/*
 * Declares the credential-role calls: single and bulk adds, deletes one at a time or by credential
 * id or role name, and lookups of all roles, a page of them, one credential's, one role name's, or
 * a single pair.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialRole;

import java.util.List;

public interface CredentialRoleService {

    void addCredentialRole(CredentialRole credentialRole);

    void deleteCredentialRole(CredentialRole credentialRole);

    List<CredentialRole> listCredentialRoles();

    List<CredentialRole> listCredentialRoles(Integer offset, Integer resultSize);

    List<CredentialRole> getCredentialRoles(int credentialId);

    List<CredentialRole> getCredentialRolesByRoleName(String roleName);

    void addAllCredentialRoles(List<CredentialRole> credentialRoleList);

    void deleteCredentialRolesByCredentialId(int id);

    void deleteCredentialRolesByRoleName(String roleName);

    CredentialRole getCredentialRole(Integer credentialsId, String roleName);
}
