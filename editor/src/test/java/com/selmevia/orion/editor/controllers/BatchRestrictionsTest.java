/*
 * Checks through the uploader web service that getRestriction and updateRestriction store a
 * restriction for each batch. It also checks that the MEDIA rows linked to the batch take its
 * restricted flag, which is read straight from the database. Media rows are inserted by JDBC and
 * linked to the batch, so deleteBatchRows removes them along with it.
 */
package com.selmevia.orion.editor.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.orion.editor.EditorTestBase;

import org.junit.Test;

/** A batch's restriction is kept per batch and marks the batch's media (BatchRestrictionTrigger). */
public class BatchRestrictionsTest extends EditorTestBase {

    private static BatchRestrictionOptions options(long batchId, boolean restricted, long releaseTime) {
        // Allowed credentials are always "Staff"; a releaseTime of 0 leaves the media restricted
        // in the first test, while a time one second in the past lifts it.
        BatchRestrictionOptions o = new BatchRestrictionOptions();
        o.setBatchId(batchId);
        o.setRestricted(restricted);
        o.setReleaseTime(releaseTime);
        o.setAllowedCredentials("Staff");
        return o;
    }

    /** A media row linked to the batch through a processed element; returns its id. */
    private static long mediaInBatch(long batchId) {
        jdbc.update("INSERT INTO MEDIA (collectionId, fileName) VALUES ('DEFAULT~0~0', 'r.jpg')");
        // Takes the highest id among rows named r.jpg, which is the row just inserted while ids
        // grow.
        long mediaId = jdbc.queryForObject("SELECT MAX(mediaId) FROM MEDIA WHERE fileName = 'r.jpg'", Long.class);
        jdbc.update("INSERT INTO MEDIA_BATCH_ELEMENTS (batchId, mediaId, srcFileName, elementStatus) VALUES (?, ?, 'r.jpg', 1)",
                batchId, mediaId);
        return mediaId;
    }

    private static boolean restricted(long mediaId) {
        // Reads the flag straight from MEDIA, not through the editor.
        return jdbc.queryForObject("SELECT restricted FROM MEDIA WHERE mediaId = ?", Boolean.class, mediaId);
    }

    @Test
    public void restrictionIsKeptPerBatchAndAppliedToItsMedia() throws Exception {
        String user = createUploader();
        long batchId = createBatch(user);
        long mediaId = mediaInBatch(batchId);
        // A batch with no stored restriction still answers with options, set to not restricted.
        BatchRestrictionOptions none = fromXml(read("getRestriction", ticket(user), "batchId", String.valueOf(batchId)));
        assertFalse(none.isRestricted());

        // updateRestriction replies "1" when it stores the change.
        form("updateRestriction", ticket(user), "options", xml(options(batchId, true, 0)))
                .andExpect(content().string("1"));
        BatchRestrictionOptions stored = fromXml(read("getRestriction", ticket(user), "batchId",
                String.valueOf(batchId)));
        assertTrue(stored.isRestricted());
        assertEquals("Staff", stored.getAllowedCredentials());
        assertTrue(restricted(mediaId));

        form("updateRestriction", ticket(user), "options", xml(options(batchId, true, System.currentTimeMillis() - 1000)));
        assertFalse("a restriction past its release time is lifted", restricted(mediaId));
    }

    @Test
    public void batchChangesKeepTheRestrictionOnNewMedia() throws Exception {
        String user = createUploader();
        long batchId = createBatch(user);
        // The restriction is stored before the media row exists, so that row starts unrestricted
        // and is flagged only after the batch calls below.
        form("updateRestriction", ticket(user), "options", xml(options(batchId, true, 0)));
        long mediaId = mediaInBatch(batchId);
        assertFalse(restricted(mediaId));
        form("changeBatchName", ticket(user), "collectionId", "DEFAULT~0~0", "batchId", String.valueOf(batchId),
                "batchName", "n");
        form("updateMediaBatchElement", ticket(user), "collectionId", "DEFAULT~0~0", "batchId",
                String.valueOf(batchId), "mediaBatchElement", xml(new com.selmevia.inscribe.domain.MediaBatchElement(
                        "/u/s.jpg", "s.jpg")));
        assertTrue(restricted(mediaId));
    }

    @Test
    public void anotherUsersBatchRestrictionIsForbidden() throws Exception {
        long batchId = createBatch(createUploader());
        String other = createUploader();
        read("getRestriction", ticket(other), "batchId", String.valueOf(batchId)).andExpect(status().isForbidden());
        form("updateRestriction", ticket(other), "options", xml(options(batchId, true, 0)))
                .andExpect(status().isForbidden());
        // Batch 0 belongs to no one and is refused as well.
        read("getRestriction", ticket(other), "batchId", "0").andExpect(status().isForbidden());
    }
}
