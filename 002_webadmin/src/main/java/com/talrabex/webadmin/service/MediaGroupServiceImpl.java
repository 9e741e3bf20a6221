package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaGroup;
import com.talrabex.webadmin.util.db.DBUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * Each call is one transaction on DBUtil's session under DBUtil.getLock(); a failure is rolled back
 * and logged, and reads then give an empty list or null.
 */
public class MediaGroupServiceImpl implements MediaGroupService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public List<MediaGroup> listMediaGroups() {
        List<MediaGroup> mediaGroups = new ArrayList<MediaGroup>();
        try {
            synchronized (DBUtil.getLock()) {
                Session session = DBUtil.beginTransaction();
                mediaGroups = session.createQuery("from MediaGroup order by id", MediaGroup.class).list();
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in listMediaGroups()", e);
        }
        return mediaGroups;
    }

    @Override
    public MediaGroup getMediaGroup(Integer id) {
        try {
            synchronized (DBUtil.getLock()) {
                Session session = DBUtil.beginTransaction();
                MediaGroup mediaGroup = session.get(MediaGroup.class, id);
                DBUtil.commitTransaction();
                return mediaGroup;
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in getMediaGroup()", e);
            return null;
        }
    }

    @Override
    public void editMediaGroup(MediaGroup mediaGroup) {
        try {
            synchronized (DBUtil.getLock()) {
                DBUtil.beginTransaction().update(mediaGroup);
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in editMediaGroup()", e);
        }
    }

    @Override
    public void deleteMediaGroup(MediaGroup mediaGroup) {
        try {
            synchronized (DBUtil.getLock()) {
                DBUtil.beginTransaction().delete(mediaGroup);
                DBUtil.commitTransaction();
            }
        } catch (Exception e) {
            DBUtil.rollback();
            logger.error("Error in deleteMediaGroup()", e);
        }
    }
}
