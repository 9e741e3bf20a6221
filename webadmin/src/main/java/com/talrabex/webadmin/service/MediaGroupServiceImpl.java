/*
 * Each media group operation is a single Hibernate call wrapped in Transactions.run. Writes give
 * no result, and a failure is only logged.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Each call is one transaction (see Transactions); reads give an empty list or null after a failure. */
public class MediaGroupServiceImpl implements MediaGroupService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public List<MediaGroup> listMediaGroups() {
        // Ordering by id keeps the list stable from one page load to the next.
        return Transactions.run(logger, "listMediaGroups", new ArrayList<MediaGroup>(),
                session -> session.createQuery("from MediaGroup order by id", MediaGroup.class).list());
    }

    @Override
    public MediaGroup getMediaGroup(Integer id) {
        // session.get returns null when there is no row, and the fallback is also null, so a
        // caller cannot tell a missing group from a failed read.
        return Transactions.run(logger, "getMediaGroup", null, session -> session.get(MediaGroup.class, id));
    }

    @Override
    public void editMediaGroup(MediaGroup mediaGroup) {
        Transactions.run(logger, "editMediaGroup", null, session -> {
            // update attaches the given object and writes all its fields. If this fails, it is
            // rolled back and logged, and the caller gets no exception.
            session.update(mediaGroup);
            return null;
        });
    }

    @Override
    public void deleteMediaGroup(MediaGroup mediaGroup) {
        Transactions.run(logger, "deleteMediaGroup", null, session -> {
            // The group is deleted through the given object; only its identity matters here.
            session.delete(mediaGroup);
            return null;
        });
    }
}
