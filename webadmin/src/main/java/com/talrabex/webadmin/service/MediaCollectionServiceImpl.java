/*
 * Implements the collection lookups as HQL queries run through Transactions.run, so each call gets
 * its own transaction under the shared lock. If a query fails, the call returns an empty list
 * instead of throwing.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaCollection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads MEDIACOLLECTIONS and the shared collections' table (MediaCollection is mapped table per
 * class, so a query on it covers both), one transaction per call (see Transactions).
 */
public class MediaCollectionServiceImpl implements MediaCollectionService {
    protected final Log logger = LogFactory.getLog(getClass());

    @Override
    public List<MediaCollection> listMediaCollections() {
        // The fallback is a new ArrayList on every call, so a caller that sorts or changes the
        // result after a failure does not affect later calls.
        return Transactions.run(logger, "listMediaCollections", new ArrayList<MediaCollection>(),
                session -> session.createQuery("from MediaCollection", MediaCollection.class).list());
    }

    @Override
    public MediaCollection getMediaCollection(String id) {
        // Uses a query instead of session.get so the lookup goes through the same polymorphic HQL
        // path as the list method.
        List<MediaCollection> mcs = Transactions.run(logger, "getMediaCollection", new ArrayList<MediaCollection>(),
                session -> session.createQuery("from MediaCollection mc where mc.id = :id", MediaCollection.class)
                        .setParameter("id", id).list());
        // Returns null both when no row has that id and when the query failed. If several rows
        // share the id, the first one is returned.
        return mcs.isEmpty() ? null : mcs.get(0);
    }
}
