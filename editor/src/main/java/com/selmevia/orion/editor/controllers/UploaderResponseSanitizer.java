/*
 * Builds copies of collections and media batches with the repository base path cleared on the
 * copy, so objects handed back to uploader clients omit that server path without anything being
 * set on the originals. A batch copy carries a sanitized copy of its collection plus every other
 * listed property. The list forms map each element in order, and null input at any level comes
 * back as null.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.MediaBatch;

import java.util.ArrayList;
import java.util.List;

final class UploaderResponseSanitizer {

    private UploaderResponseSanitizer() {
    }

    static Collection withoutServerPaths(Collection collection) {
        if (collection == null) {
            return null;
        }

        Collection copy = new Collection();
        copy.setId(collection.getId());
        // copyTo runs after setId and before the path is cleared, so the base path ends null
        // whatever copyTo copies.
        collection.copyTo(copy);
        copy.setRepositoryBasePath(null);
        return copy;
    }

    static MediaBatch withoutServerPaths(MediaBatch batch) {
        if (batch == null) {
            return null;
        }

        MediaBatch copy = new MediaBatch();
        copy.setCollection(withoutServerPaths(batch.getCollection()));
        copy.setBatchId(batch.getBatchId());
        copy.setBatchName(batch.getBatchName());
        copy.setBatchStatus(batch.getBatchStatus());
        copy.setResolutionProfileId(batch.getResolutionProfileId());
        copy.setLps(batch.getLps());
        copy.setMappingFieldId(batch.getMappingFieldId());
        copy.setUrlPrefix(batch.getUrlPrefix());
        copy.setBatchType(batch.getBatchType());
        // Batch elements are passed on as the original returns them; only the nested collection is
        // rebuilt.
        copy.setBatchElements(batch.getBatchElements());
        copy.setUserId(batch.getUserId());
        return copy;
    }

    static List<MediaBatch> withoutServerPaths(List<MediaBatch> batches) {
        if (batches == null) {
            return null;
        }

        List<MediaBatch> copies = new ArrayList<>(batches.size());
        for (MediaBatch batch : batches) {
            copies.add(withoutServerPaths(batch));
        }
        return copies;
    }

    static List<Collection> collectionsWithoutServerPaths(List<Collection> collections) {
        if (collections == null) {
            return null;
        }

        List<Collection> copies = new ArrayList<>(collections.size());
        for (Collection collection : collections) {
            copies.add(withoutServerPaths(collection));
        }
        return copies;
    }
}
