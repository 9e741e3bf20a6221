/*
 * Holds the element type names, which callers compare and store as enum toString() text.
 */
package com.selmevia.inscribe.domain;

public final class MediaBatchElementConstants {

    private MediaBatchElementConstants() {
    }

    /** What a batch element holds: a source file, or a supplemental file of a source. */
    public enum BATCH_ELEMENT_TYPE {
        SOURCE, SUPPL
    }
}
