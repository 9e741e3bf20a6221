/*
 * Persistence contract for Credential rows, with the transaction calls on the DAO itself, lookups
 * by id or by name, and a paged list ordered by id.
 */
package com.talrabex.webadmin.dao;

import com.talrabex.webadmin.domain.Credential;

import java.util.List;

public interface CredentialDAO {

    void beginTransaction();

    void commitTransaction();

    void save(Credential credential);

    void delete(Credential credential);

    Credential getCredential(int id);

    Credential getCredentialByName(String name);

    List<Credential> getCredentialList(Integer firstResult, Integer maxResult, Long id, boolean isAscendingOrder);
}
