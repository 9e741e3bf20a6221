/*
 * Static access rules that decide which uploader media batches and items a ticket user may see;
 * every rejection is a 403 ResponseStatusException. batchIdsOf reads batchId values from an item's
 * XML, and positiveBatchIds and containsLegacyZero classify them. requireOwnedOrLegacy combines
 * these with a BatchLoader to admit or reject the item. filterOwnedBatches and requireOwnedBatch
 * apply a stricter rule: a batch counts as the user's only when its owner id is positive and equal
 * to theirs.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

final class UploaderBatchVisibility {

    static final String ITEM_NOT_AVAILABLE = "Item not available";

    private UploaderBatchVisibility() {
    }

    /**
     * Supplies batches by id for requireOwnedOrLegacy; a null loader or a null result means that
     * id grants nothing.
     */
    interface BatchLoader {

        MediaBatch load(long id);
    }

    /**
     * Throws the 403 itself. The return type only lets callers write throw forbidItem() so the
     * compiler sees the branch end.
     */
    static ResponseStatusException forbidItem() {
        throw new ResponseStatusException(HttpStatus.FORBIDDEN, ITEM_NOT_AVAILABLE);
    }

    static List<String> batchIdsOf(Document doc) {
        List<String> batchIds = new ArrayList<>();
        if (doc == null) {
            return batchIds;
        }

        // Collects the text of every batchId element anywhere in the document, in document order.
        for (Node node : doc.selectNodes("//self::batchId")) {
            batchIds.add(node.getText());
        }
        return batchIds;
    }

    static List<Long> positiveBatchIds(List<String> rawIds) {
        List<Long> batchIds = new ArrayList<>();
        if (rawIds == null) {
            return batchIds;
        }

        for (String rawId : rawIds) {
            if (rawId == null) {
                continue;
            }

            try {
                // Values are trimmed before parsing, and only those above zero are kept: [" 12 ",
                // "0", "x", "-3"] gives [12].
                long batchId = Long.parseLong(rawId.trim());
                if (batchId > 0L) {
                    batchIds.add(batchId);
                }
            } catch (NumberFormatException ignored) {
                // Malformed caller input cannot identify a positive valid MediaBatch id.
            }
        }
        return batchIds;
    }

    /**
     * Checks run in order: a resolved user id, then a found document. Any batch id of 0 admits the
     * item, as does a list with no positive ids (["abc"] or none). Otherwise at least one positive
     * id must load a batch with no owner (id 0 or less) or one owned by userId. Example: user 9
     * with ids [5, 7], where batch 5 is owned by 3 and batch 7 by 9, is admitted through 7.
     */
    static void requireOwnedOrLegacy(boolean docFound, List<String> rawBatchIds, BatchLoader loader,
            Long userId) {
        requireTicketUserId(userId);

        if (!docFound) {
            throw forbidItem();
        }

        if (containsLegacyZero(rawBatchIds)) {
            return;
        }

        List<Long> batchIds = positiveBatchIds(rawBatchIds);
        if (batchIds.isEmpty()) {
            return;
        }

        for (Long batchId : batchIds) {
            MediaBatch batch = loader == null ? null : loader.load(batchId.longValue());
            if (batch != null && (batch.getUserId() <= 0L || batch.getUserId() == userId.longValue())) {
                return;
            }
        }

        throw forbidItem();
    }

    private static boolean containsLegacyZero(List<String> rawIds) {
        if (rawIds == null) {
            return false;
        }

        for (String rawId : rawIds) {
            if (rawId == null) {
                continue;
            }

            try {
                if (Long.parseLong(rawId.trim()) == 0L) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
                // Positive numeric batch candidates are handled separately.
            }
        }
        return false;
    }

    /**
     * False for a null batch, a null element list or a non-positive mediaId; otherwise the
     * elements are scanned for a matching media id.
     */
    static boolean batchHasMedia(MediaBatch batch, long mediaId) {
        if (batch == null || batch.getBatchElements() == null || mediaId <= 0L) {
            return false;
        }

        for (MediaBatchElement element : batch.getBatchElements()) {
            if (element != null && element.getMediaId() == mediaId) {
                return true;
            }
        }
        return false;
    }

    static List<MediaBatch> filterOwnedBatches(List<MediaBatch> batches, Long userId) {
        List<MediaBatch> visibleBatches = new ArrayList<>();
        // Unlike requireOwnedOrLegacy, batches with owner 0 or less are never returned, and a
        // missing or non-positive user yields an empty list.
        if (batches == null || userId == null || userId <= 0L) {
            return visibleBatches;
        }

        for (MediaBatch batch : batches) {
            if (batch != null && batch.getUserId() > 0L && batch.getUserId() == userId.longValue()) {
                visibleBatches.add(batch);
            }
        }
        return visibleBatches;
    }

    static MediaBatch requireOwnedBatch(MediaBatch batch, Long userId) {
        if (userId != null && batch != null && batch.getUserId() > 0L && batch.getUserId() == userId.longValue()) {
            return batch;
        }

        throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Batch not available");
    }

    static Long requireTicketUserId(Long userId) {
        if (userId == null) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Uploader ticket user could not be resolved");
        }
        return userId;
    }
}
