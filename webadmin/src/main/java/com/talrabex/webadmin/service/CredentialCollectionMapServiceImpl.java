/*
 * Runs each map operation as its own callback on the session through Transactions.run, passing the
 * logger, the operation's name, an empty list or null, and the callback. Reads query by the two
 * key ids or list all, and writes hand a map to the session. A lookup turns the query's list into
 * one map or null, and an update builds a fresh map from the given ids and role settings.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.RoleProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** One transaction per call (see Transactions). */
public class CredentialCollectionMapServiceImpl implements CredentialCollectionMapService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public CredentialCollectionMap getCredentialCollectionMap(Integer credentialsId, String collectionId) {
        List<CredentialCollectionMap> maps = Transactions.run(logger, "getCredentialCollectionMap",
                new ArrayList<CredentialCollectionMap>(), session -> session.createQuery("from CredentialCollectionMap m "
                        + "where m.credentialsId = :credentialsId and m.collectionId = :collectionId", CredentialCollectionMap.class)
                        .setParameter("credentialsId", credentialsId).setParameter("collectionId", collectionId).list());
        // The two ids form the full key, so the list holds at most one map; none found gives null
        // rather than an exception.
        return maps.isEmpty() ? null : maps.get(0);
    }

    @Override
    public void deleteCredentialCollectionMap(CredentialCollectionMap credentialCollectionMap) {
        Transactions.run(logger, "deleteCredentialCollectionMap", null, session -> {
            session.delete(credentialCollectionMap);
            return null;
        });
    }

    @Override
    public void updateCredentialCollectionMap(Integer credentialsId, String collectionId, RoleProperties roleProperties) {
        // A new instance rather than a loaded one, so only the key, role and two limits are set;
        // the int limits box to non-null Integers, and an unset export limit goes in as -1.
        CredentialCollectionMap map = new CredentialCollectionMap();
        map.setCredentialsId(credentialsId);
        map.setCollectionId(collectionId);
        map.setRole(roleProperties.getRole());
        map.setMaxViewableResolution(roleProperties.getMaxViewableResolution());
        map.setMaxExportResolution(roleProperties.getMaxExportResolution());
        // saveOrUpdate looks the key up, so an existing map is overwritten
        Transactions.run(logger, "updateCredentialCollectionMap", null, session -> {
            session.saveOrUpdate(map);
            return null;
        });
    }

    @Override
    public List<CredentialCollectionMap> listCredentialCollectionMaps() {
        // Loads every map of every credential, unfiltered and unpaged.
        return Transactions.run(logger, "listCredentialCollectionMaps", new ArrayList<CredentialCollectionMap>(),
                session -> session.createQuery("from CredentialCollectionMap", CredentialCollectionMap.class).list());
    }
}
