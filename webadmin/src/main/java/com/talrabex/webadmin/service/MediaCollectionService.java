/*
 * Read-only lookup of media collections, either all of them or a single one by its string id.
 */
package com.talrabex.webadmin.service;

import com.talrabex.webadmin.domain.MediaCollection;

import java.util.List;

public interface MediaCollectionService {

    /** Every collection, shared ones included. */
    List<MediaCollection> listMediaCollections();

    MediaCollection getMediaCollection(String id);
}
