package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.CredentialCollectionMap;
import com.talrabex.webadmin.domain.RoleProperties;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Same transaction pattern as the other services: one transaction per call under DBUtil.getLock(),
 * failures rolled back and logged.
 */
public class CredentialCollectionMapServiceImpl implements CredentialCollectionMapService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public CredentialCollectionMap getCredentialCollectionMap(Integer credentialsId, String collectionId) {
        try {
            synchronized (DBUtil.getLock()) {
                Session session = DBUtil.beginTransaction();
                List<CredentialCollectionMap> maps = session.createQuery("from CredentialCollectionMap m "
                        + "where m.credentialsId = :credentialsId and m.collectionId = :collectionId", CredentialCollectionMap.class)
                        .setParameter("credentialsId", credentialsId).setParameter("collectionId", collectionId).list();
                DBUtil.commitTransaction();
                return maps.isEmpty() ? null : maps.get(0);
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in getCredentialCollectionMap()", e);
            return null;
        }
    }

    @Override
    public void deleteCredentialCollectionMap(CredentialCollectionMap credentialCollectionMap) {
        try {
            synchronized (DBUtil.getLock()) {
                DBUtil.beginTransaction().delete(credentialCollectionMap);
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in deleteCredentialCollectionMap()", e);
        }
    }

    @Override
    public void updateCredentialCollectionMap(Integer credentialsId, String collectionId, RoleProperties roleProperties) {
        CredentialCollectionMap map = new CredentialCollectionMap();
        map.setCredentialsId(credentialsId);
        map.setCollectionId(collectionId);
        map.setRole(roleProperties.getRole());
        map.setMaxViewableResolution(roleProperties.getMaxViewableResolution());
        map.setMaxExportResolution(roleProperties.getMaxExportResolution());
        try {
            synchronized (DBUtil.getLock()) {
                // saveOrUpdate looks the key up, so an existing map is overwritten
                DBUtil.beginTransaction().saveOrUpdate(map);
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in updateCredentialCollectionMap()", e);
        }
    }

    @Override
    public List<CredentialCollectionMap> listCredentialCollectionMaps() {
        List<CredentialCollectionMap> maps = new ArrayList<CredentialCollectionMap>();
        try {
            synchronized (DBUtil.getLock()) {
                maps = DBUtil.beginTransaction().createQuery("from CredentialCollectionMap", CredentialCollectionMap.class).list();
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in listCredentialCollectionMaps()", e);
        }
        return maps;
    }
}
