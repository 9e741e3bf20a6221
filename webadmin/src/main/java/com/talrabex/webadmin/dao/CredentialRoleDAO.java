/*
 * Persistence contract for the rows linking a credential to a role name, with the same begin and
 * commit calls as the other DAOs. In the Hibernate implementation, every list lookup ends in the
 * six-argument filtered overload.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.CredentialRole;

import java.util.List;

public interface CredentialRoleDAO {

    void beginTransaction();

    void commitTransaction();

    void save(CredentialRole credentialRole);

    void delete(CredentialRole credentialRole);

    List<CredentialRole> getCredentialRoles(int credentialsId);

    List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Integer id, boolean isAscendingOrder);

    /** Null filters are left out. */
    List<CredentialRole> getCredentialRoleList(Integer firstResult, Integer maxResult, Integer id, Integer credentialsId,
                                               String roleName, boolean isAscendingOrder);
}
