/*
 * Exercises the uploader's media-batch calls, each request carrying a ticket made for the calling
 * user. It works in the default collection, and in one test in a collection inserted for that
 * test. The base class's read and form helpers send GETs and form posts, while fromXml and xml
 * convert the batch objects the service exchanges. Batches are created, renamed, updated, given
 * elements and deleted; a second uploader's ticket shows that each such call on another user's
 * batch gets 403. Other tests list book, media and authority batches by kind and check that
 * elements are matched by file name within one batch.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.jaxb.MediaBatchList;
import com.selmevia.orion.editor.EditorTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** A ticket's user creates, lists, renames, updates and deletes its own batches, and no one else's. */
public class UploaderBatchesTest extends EditorTestBase {

    /**
     * Collection id string of the default collection, used by every test except the one that
     * inserts its own collection.
     */
    private static final String DEFAULT = "DEFAULT~0~0";

    /**
     * Reads one batch as the given user and fails unless the answer is 200, so a refused read
     * cannot pass as an empty batch.
     */
    private MediaBatch batch(String user, long batchId) throws Exception {
        return fromXml(read("getMediaBatchById", ticket(user), "collectionId", DEFAULT, "mediaBatchId",
                String.valueOf(batchId)).andExpect(status().isOk()));
    }

    /**
     * Returns the batch ids of a list, or an empty list when the answer held no batches and the
     * list field is null, so contains and isEmpty checks work in both cases.
     */
    private static List<Long> ids(MediaBatchList list) {
        return list.getMediaBatches() == null ? List.of()
                : list.getMediaBatches().stream().map(MediaBatch::getBatchId).collect(Collectors.toList());
    }

    /**
     * Builds the XML of an element whose source path is /upload/ followed by the file name. Below,
     * id 0 is sent for an element the batch does not yet have.
     */
    private static String element(long id, String fileName, int status) {
        MediaBatchElement e = new MediaBatchElement("/upload/" + fileName, fileName);
        e.setBatchElementId(id);
        e.setElementStatus(status);
        return xml(e);
    }

    @Test
    public void ownBatchLifecycle() throws Exception {
        String user = createUploader();
        long id = createBatch(user);
        assertTrue(ids(fromXml(read("getMediaBatches", ticket(user), "collectionId", DEFAULT))).contains(id));
        // A new batch is named "Batch" followed by its id, e.g. id 57 gives "Batch 57".
        assertEquals("Batch " + id, batch(user, id).getBatchName());

        form("changeBatchName", ticket(user), "collectionId", DEFAULT, "batchId", String.valueOf(id), "batchName",
                "Renamed").andExpect(content().string("1"));
        MediaBatch changed = batch(user, id);
        assertEquals("Renamed", changed.getBatchName());

        // Elements are cleared before sending, so the update carries only batch fields. The answer
        // keeps the owner's user id.
        changed.setBatchStatus(3);
        changed.setBatchElements(null);
        MediaBatch updated = fromXml(form("updateMediaBatch", ticket(user), "collectionId", DEFAULT, "mediaBatch",
                xml(changed)));
        assertEquals(3, updated.getBatchStatus());
        assertEquals(userId(user), updated.getUserId());

        MediaBatch withElement = fromXml(form("updateMediaBatchElement", ticket(user), "collectionId", DEFAULT,
                "batchId", String.valueOf(id), "mediaBatchElement", element(0, "a.jpg", 0)));
        MediaBatchElement e = withElement.getBatchElements().get(0);
        assertEquals("a.jpg", e.getSrcFileName());
        assertEquals(e.getBatchElementId(), e.getParentElementId());

        form("deleteMediaBatchElement", ticket(user), "collectionId", DEFAULT, "batchId", String.valueOf(id),
                "batchElementId", String.valueOf(e.getBatchElementId())).andExpect(status().isOk());
        assertTrue(batch(user, id).getBatchElements().isEmpty());

        form("deleteMediaBatch", ticket(user), "collectionId", DEFAULT, "batchId", String.valueOf(id))
                .andExpect(status().isOk());
        // Deletion is confirmed in the MEDIA_BATCHES table, where the row count for the id drops
        // to 0.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM MEDIA_BATCHES WHERE batchId = ?",
                Integer.class, id));
    }

    @Test
    public void anotherUsersBatchIsForbidden() throws Exception {
        String owner = createUploader();
        String other = createUploader();
        long id = createBatch(owner);
        String batchId = String.valueOf(id);
        read("getMediaBatchById", ticket(other), "collectionId", DEFAULT, "mediaBatchId", batchId)
                .andExpect(status().isForbidden());
        form("changeBatchName", ticket(other), "collectionId", DEFAULT, "batchId", batchId, "batchName", "x")
                .andExpect(status().isForbidden());
        // Only the id and the name are set; the 403 comes from the batch belonging to the owner.
        MediaBatch b = new MediaBatch();
        b.setBatchId(id);
        b.setBatchName("x");
        form("updateMediaBatch", ticket(other), "collectionId", DEFAULT, "mediaBatch", xml(b))
                .andExpect(status().isForbidden());
        form("updateMediaBatchElement", ticket(other), "collectionId", DEFAULT, "batchId", batchId,
                "mediaBatchElement", element(0, "b.jpg", 0)).andExpect(status().isForbidden());
        form("deleteMediaBatch", ticket(other), "collectionId", DEFAULT, "batchId", batchId)
                .andExpect(status().isForbidden());
        // After all the refused calls, the other user's list does not include the batch, and the
        // owner's batch keeps its name and still has no elements.
        assertFalse(ids(fromXml(read("getMediaBatches", ticket(other), "collectionId", DEFAULT))).contains(id));
        assertEquals("Batch " + id, batch(owner, id).getBatchName());
        assertTrue(batch(owner, id).getBatchElements().isEmpty());
    }

    @Test
    public void bookAndAuthorityBatchesAreListedByKind() throws Exception {
        // Clock-derived uniqueId, plus 1000, for the collection inserted here. The cleanup deletes
        // every batch under that uniqueId and then the collection itself.
        int uniqueId = (int) (System.nanoTime() % 1000000000) + 1000;
        String cid = "books~" + uniqueId + "~1";
        jdbc.update("INSERT INTO COLLECTIONS (uniqueId, collectionId, name) VALUES (?, ?, 'Books')", uniqueId, cid);
        afterTest(() -> {
            // Batches are found by uniqueId, so their rows are removed even though their ids are
            // only known from response bodies.
            jdbc.query("SELECT batchId FROM MEDIA_BATCHES WHERE uniqueId = ?", rs -> {
                deleteBatchRows(rs.getLong(1));
            }, uniqueId);
            jdbc.update("DELETE FROM COLLECTIONS WHERE uniqueId = ?", uniqueId);
        });
        String user = createUploader();
        // Each create call answers with the new batch id as plain text.
        String media = form("createMediaBatch", ticket(user), "collectionId", cid).andReturn().getResponse()
                .getContentAsString();
        String book = form("createBookBatch", ticket(user), "collectionId", cid).andReturn().getResponse()
                .getContentAsString();
        String authority = form("authorityBatches", ticket(user), "collectionId", cid, "authorityName", "person")
                .andReturn().getResponse().getContentAsString();
        // An empty authority name is refused with the body -1 instead of an error status.
        form("authorityBatches", ticket(user), "collectionId", cid, "authorityName", "").andExpect(content().string("-1"));

        // isBook=true lists only the book batch, the plain list only the media batch, and
        // authorityBatches only the person batch; a different uploader sees none of them.
        assertEquals(List.of(Long.valueOf(book)), ids(fromXml(read("getMediaBatches", ticket(user), "collectionId",
                cid, "isBook", "true"))));
        assertEquals(List.of(Long.valueOf(media)), ids(fromXml(read("getMediaBatches", ticket(user), "collectionId",
                cid))));
        assertEquals(List.of(Long.valueOf(authority)), ids(fromXml(read("authorityBatches", ticket(user),
                "collectionId", cid, "authorityName", "person"))));
        assertTrue(ids(fromXml(read("authorityBatches", ticket(createUploader()), "collectionId", cid,
                "authorityName", "person"))).isEmpty());
    }

    @Test
    public void elementsAreKeptPerFileAndBatch() throws Exception {
        String user = createUploader();
        long first = createBatch(user);
        long second = createBatch(user);
        form("updateMediaBatchElement", ticket(user), "collectionId", DEFAULT, "batchId", String.valueOf(first),
                "mediaBatchElement", element(0, "c.jpg", 0));
        // The second update sends the same file name, again with id 0, but with status 1. It
        // replaces the first element instead of adding a second one.
        MediaBatch again = fromXml(form("updateMediaBatchElement", ticket(user), "collectionId", DEFAULT, "batchId",
                String.valueOf(first), "mediaBatchElement", element(0, "c.jpg", 1)));
        assertEquals("the same file updates its element", 1, again.getBatchElements().size());
        assertEquals(1, again.getBatchElements().get(0).getElementStatus());

        // Deleting that element through the second batch answers 420, and the first batch still
        // holds its element, because elements are looked up within the given batch.
        form("deleteMediaBatchElement", ticket(user), "collectionId", DEFAULT, "batchId", String.valueOf(second),
                "batchElementId", String.valueOf(again.getBatchElements().get(0).getBatchElementId()))
                .andExpect(status().is(420));
        assertEquals(1, batch(user, first).getBatchElements().size());
    }
}
