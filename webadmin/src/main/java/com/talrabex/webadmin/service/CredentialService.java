/*
 * Declares adding and deleting credentials, listing all or a page of them, and fetching one by
 * name or by id.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.Credential;

import java.util.List;

public interface CredentialService {

    void addCredential(Credential credential);

    void deleteCredential(Credential credential);

    List<Credential> listCredentials();

    List<Credential> listCredentials(Integer offset, Integer resultSize);

    Credential getCredentialByName(String name);

    Credential getCredential(int id);
}
