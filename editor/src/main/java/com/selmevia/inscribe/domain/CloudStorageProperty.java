/*
 * Tests whether an element type appears in a comma-separated list, trimming each entry and
 * ignoring case.
 */
package com.selmevia.inscribe.domain;

import java.util.Arrays;

/** The batch element types (MediaBatchElementConstants.BATCH_ELEMENT_TYPE) a collection keeps in cloud storage. */
public class CloudStorageProperty {

    private final String types;

    public CloudStorageProperty(String types) {
        this.types = types;
    }

    public boolean isCloudEnabled(String elementType) {
        // A null list enables nothing; "a, B" enables "b".
        return types != null && Arrays.stream(types.split(",")).anyMatch(t -> t.trim().equalsIgnoreCase(elementType));
    }
}
