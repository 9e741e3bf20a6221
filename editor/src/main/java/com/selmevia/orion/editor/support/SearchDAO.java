/*
 * Holds the editor's reserved index field names in the enum INTERNAL. Each constant's toString
 * gives the stored name, so _MEDIAID gives "_mediaId".
 */
package com.selmevia.orion.editor.support;

/**
 * Names of the index fields the editor sets on every document it indexes.
 */
public final class SearchDAO {

    private SearchDAO() {
    }

    public enum INTERNAL {
        _ID("_id"), _TYPE("_type"), _ENTITY("_entity"), _COLLECTION("_collection"), _STATUS("_status"),
        _MEDIAID("_mediaId"), _MEDIA_BATCHID("_mediaBatchId"), _MEDIA_STATUS("_mediaStatus"),
        _MEDIA_CREATED_BY("_mediaCreatedBy"), _REFERENCE_MEDIAID("_referenceMediaId"), _RECORDID("_recordId"),
        _RECORD_BATCHID("_recordBatchId"), _RELATED_ENTITY("_relatedEntity"), _COMMIT("_commit");

        /**
         * This is kept apart from Enum.name(), which still returns the identifier, such as
         * _MEDIA_BATCHID.
         */
        private final String name;

        INTERNAL(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
