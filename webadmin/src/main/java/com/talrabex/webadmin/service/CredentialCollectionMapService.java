/*
 * Declares the calls that read, list, delete and write each credential's role map for a
 * collection, one map per credential and collection pair; the write side is fed from a
 * RoleProperties rather than a map.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.RoleProperties;

import java.util.List;

public interface CredentialCollectionMapService {

    CredentialCollectionMap getCredentialCollectionMap(Integer credentialsId, String collectionId);

    void deleteCredentialCollectionMap(CredentialCollectionMap credentialCollectionMap);

    /** Records the role and limits of roleProperties as the credential's map for the collection. */
    void updateCredentialCollectionMap(Integer credentialsId, String collectionId, RoleProperties roleProperties);

    List<CredentialCollectionMap> listCredentialCollectionMaps();
}
