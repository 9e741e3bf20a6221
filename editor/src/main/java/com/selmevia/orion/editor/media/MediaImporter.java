/*
 * Creates media batches and attaches supplemental files to a media through the Editor's media
 * manager and the batch DAO. importSupplMedia finds the source element of the media in the batch
 * and saves one SUPPL element per file under it. It records each file in the MediaVo and saves the
 * media document once, after every file has been stored.
 */
package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants.BATCH_ELEMENT_TYPE;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.service.Editor;
import com.talrabex.insight.server.SimpleDate;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Brings media into the editor outside the uploader's own calls: new batches, a user's default
 * batch, and supplemental files of a media.
 */
public class MediaImporter {

    static final String DEFAULT_BATCH_NAME = "Default";

    private final Editor inscribe;

    public MediaImporter(Editor inscribe) {
        this.inscribe = inscribe;
    }

    public MediaBatch createBatch(LunaCollectionId lcid, String batchName, String userId) throws Exception {
        // Looks up the collection and passes the name through unchecked, so a second batch with an
        // existing name can be created.
        return inscribe.getMediaManager().createBatch(CollectionService.getCollectionById(lcid), batchName, userId, null);
    }

    /** The user's batch named "Default" in the collection, created when there is none. */
    public long getDefaultBatchId(Collection collection, User user) throws Exception {
        // The first batch named exactly "Default" (case-sensitive) is used, and any later ones are
        // ignored.
        for (MediaBatch batch : inscribe.getMediaBatches(collection.getId(), user)) {
            if (DEFAULT_BATCH_NAME.equals(batch.getBatchName())) {
                return batch.getBatchId();
            }
        }
        // The user id is passed to the media manager as a string.
        return inscribe.getMediaManager()
                .createBatch(collection, DEFAULT_BATCH_NAME, String.valueOf(user.getId()), null).getBatchId();
    }

    /**
     * Adds each file as a supplemental element of the source media's element in the batch, and
     * describes it in the media document (by the element's id).
     */
    public void importSupplMedia(long batchId, MediaVo source, List<File> files, Collection collection, User user,
            String comment) throws Exception {
        // The media id must be a numeric string; anything else throws NumberFormatException before
        // any work is done.
        long mediaId = Long.parseLong(source.getMediaId());
        MediaBatch batch = new MediaBatchService().getMediaBatchByBatchId(batchId, collection);
        long parentId = 0;
        // The last SOURCE element for this media wins. When none exists, the parent id stays 0.
        for (MediaBatchElement e : batch.getBatchElements()) {
            if (e.getMediaId() == mediaId && BATCH_ELEMENT_TYPE.SOURCE.toString().equals(e.getElementType())) {
                parentId = e.getBatchElementId();
            }
        }
        CcMediaBatchDao dao = CcMediaBatchDao.getInstance();
        for (File file : files) {
            MediaBatchElement element = new MediaBatchElement(file.getParent(), file.getName());
            element.setElementType(BATCH_ELEMENT_TYPE.SUPPL.toString());
            element.setParentElementId(parentId);
            element.setMediaId(mediaId);
            element.setUserId(user.getId());
            // Every new element starts with status 1 and the current time as its processed time.
            element.setElementStatus(1);
            element.setProcessedTime(new SimpleDate());
            // Each element is saved over its own connection, which is closed right after. If a
            // later file fails, the elements already saved remain, but the media document is not
            // saved.
            try (Connection conn = dao.getConnection()) {
                dao.saveElement(conn, batchId, element);
            }
            JSONObject info = new JSONObject();
            // The id recorded in the media document is the element's id as it stands after
            // saveElement.
            info.element("id", String.valueOf(element.getBatchElementId()));
            info.element("batchId", String.valueOf(batchId));
            info.element("fileName", file.getName());
            info.element("size", file.length());
            // String.valueOf turns a type that cannot be detected into the text "null".
            info.element("mimeType", String.valueOf(Files.probeContentType(file.toPath())));
            source.addSuppl(String.valueOf(element.getBatchElementId()), file.getName(), info);
        }
        // The media is saved once, with the comment, after all files have been added to source.
        inscribe.saveMedia(collection.getId(), source, user, comment, true);
    }
}
