package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaCollection;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Reads MEDIACOLLECTIONS and the shared collections' table (MediaCollection is mapped table per
 * class, so a query on it covers both); same transaction pattern as the other services.
 */
public class MediaCollectionServiceImpl implements MediaCollectionService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public List<MediaCollection> listMediaCollections() {
        return query(null);
    }

    @Override
    public MediaCollection getMediaCollection(String id) {
        List<MediaCollection> mcs = query(id);
        return mcs.isEmpty() ? null : mcs.get(0);
    }

    private List<MediaCollection> query(String id) {
        List<MediaCollection> mcs = new ArrayList<MediaCollection>();
        try {
            synchronized (DBUtil.getLock()) {
                Session session = DBUtil.beginTransaction();
                if (id == null) {
                    mcs = session.createQuery("from MediaCollection", MediaCollection.class).list();
                } else {
                    mcs = session.createQuery("from MediaCollection mc where mc.id = :id", MediaCollection.class)
                            .setParameter("id", id).list();
                }
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in reading media collections", e);
        }
        return mcs;
    }
}
