/*
 * A single eagerly built instance gives code outside Spring one shared MediaService and a lookup
 * of every collection by its id string.
 */
package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * One access point to media rows and collections for code outside Spring.
 */
public final class MediaServiceFacade {

    /**
     * Built when the class loads. The private constructor keeps this the only instance.
     */
    private static final MediaServiceFacade INSTANCE = new MediaServiceFacade();

    private final MediaService mediaService = new MediaService();

    private MediaServiceFacade() {
    }

    public static MediaServiceFacade getInstance() {
        return INSTANCE;
    }

    public Media getMediaById(LunaCollectionId lcid, long mediaId) throws SQLException {
        return mediaService.getMediaById(lcid, mediaId);
    }

    /** Every collection, by its "a~b~c" id. */
    public Hashtable<String, Collection> getAllMediaCollections() {
        // A new map is built on each call. A Hashtable throws on a null key or value. A later
        // collection with the same id string replaces an earlier one.
        Hashtable<String, Collection> collections = new Hashtable<>();
        for (Collection c : CollectionService.getAllCollections()) {
            collections.put(c.getCollectionIdString(), c);
        }
        return collections;
    }
}
