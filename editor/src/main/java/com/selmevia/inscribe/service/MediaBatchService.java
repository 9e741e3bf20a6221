/*
 * Reads and saves batches, batch elements, batch restrictions and file import statuses through the
 * shared DAO. Each method opens and closes its own connection. Changes to batch content or
 * restrictions end with notifyChange, which calls every registered listener with the batch id. The
 * listener list is static, so a listener added through any instance hears changes made through all
 * instances and through the static updateMediaBatch. Name updates and import status saves notify
 * no one.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.BatchRestrictionOptions;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.FileImportStatus;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants.BATCH_ELEMENT_TYPE;
import com.selmevia.insight.core.domain.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Batches, their elements, restrictions and file import statuses. Every change of a batch is told to
 * the registered batch change listeners (shared by all instances).
 */
public class MediaBatchService {

    private static final Log logger = LogFactory.getLog(MediaBatchService.class);

    /**
     * Copy-on-write, so notifyChange iterates a snapshot even while listeners are being added.
     */
    private static final List<BatchChangeListener> listeners = new CopyOnWriteArrayList<>();

    private final CcMediaBatchDao dao = CcMediaBatchDao.getInstance();

    /**
     * The contains check uses equals, so adding the same listener twice keeps one entry.
     */
    public void addBatchChangeListener(BatchChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Tells the listeners of every batch with a restriction, so restrictions released meanwhile are lifted. */
    public void reNotifyBatchChangesOnStartup() {
        try {
            for (Long batchId : dao.query("SELECT batchId FROM BATCH_RESTRICTIONS", rs -> rs.getLong(1))) {
                notifyChange(batchId);
            }
        } catch (SQLException e) {
            logger.error("Batch restrictions could not be read", e);
        }
    }

    /**
     * A RuntimeException from one listener is logged and the rest are still called; Errors and
     * checked-free failures outside RuntimeException are not caught.
     */
    static void notifyChange(long batchId) {
        for (BatchChangeListener l : listeners) {
            try {
                l.batchChanged(batchId);
            } catch (RuntimeException e) {
                logger.error("Batch change listener failed for batch " + batchId, e);
            }
        }
    }

    /** The collection's batch with all its elements, or null. */
    public MediaBatch getMediaBatchByBatchId(long batchId, Collection collection) throws SQLException {
        // The connection is closed when the call returns, so the batch must be fully loaded by the
        // DAO.
        try (Connection conn = dao.getConnection()) {
            return dao.getMediaBatchByBatchId(batchId, collection, conn);
        }
    }

    /** The collection's batch with its source elements only, or null. */
    public MediaBatch getMediaBatchById(long batchId, Collection collection) throws SQLException {
        // Edits the loaded batch's element list in place, so the list must be mutable. Elements
        // whose type is null or "SUPPL" are dropped.
        MediaBatch batch = getMediaBatchByBatchId(batchId, collection);
        if (batch != null) {
            batch.getBatchElements().removeIf(e -> !BATCH_ELEMENT_TYPE.SOURCE.toString().equals(e.getElementType()));
        }
        return batch;
    }

    public MediaBatchElement getMediaBatchElementByFilename(long batchId, String fileName, Collection collection)
            throws SQLException {
        // Only source elements are searched, and the first one whose name is equal wins. A null
        // fileName never matches, so it yields null.
        MediaBatch batch = getMediaBatchById(batchId, collection);
        if (batch != null) {
            for (MediaBatchElement e : batch.getBatchElements()) {
                if (e.getSrcFileName() != null && e.getSrcFileName().equals(fileName)) {
                    return e;
                }
            }
        }
        return null;
    }

    public List<MediaBatchElement> getMediaSupplElements(long batchId, long parentElementId, Collection collection)
            throws SQLException {
        // Checks that the batch belongs to the collection before querying elements; an unknown
        // batch gives an empty list, not null.
        if (getMediaBatchByBatchId(batchId, collection) == null) {
            return new ArrayList<>();
        }
        try (Connection conn = dao.getConnection()) {
            return dao.getElements(conn, "batchId = ? AND parentElementId = ? AND elementType = ?", batchId,
                    parentElementId, BATCH_ELEMENT_TYPE.SUPPL.toString());
        }
    }

    /**
     * Saves an element of the batch: the element of its id, else the source element of its file
     * name, else a new element of the user.
     */
    public boolean updateBatchElement(MediaBatch batch, MediaBatchElement element, User user) throws SQLException {
        // Returns false when either argument is null, without saving or notifying.
        if (batch == null || element == null) {
            return false;
        }
        // An element with an id of 0 or below is matched by file name, so re-sending a known file
        // updates its row instead of adding one. The user is set only when no match is found.
        if (element.getBatchElementId() <= 0) {
            MediaBatchElement existing = getMediaBatchElementByFilename(batch.getBatchId(), element.getSrcFileName(),
                    batch.getCollection());
            if (existing != null) {
                element.setBatchElementId(existing.getBatchElementId());
            } else if (user != null) {
                element.setUserId(user.getId());
            }
        }
        boolean saved;
        try (Connection conn = dao.getConnection()) {
            saved = dao.saveElement(conn, batch.getBatchId(), element);
        }
        // Runs after the connection is closed and even when saveElement returned false; if the
        // save throws, no notification is sent.
        notifyChange(batch.getBatchId());
        return saved;
    }

    /** Saves the batch's changeable properties and its elements (new ones are added for the batch's owner). */
    public static boolean updateMediaBatch(MediaBatch batch) throws SQLException {
        CcMediaBatchDao dao = CcMediaBatchDao.getInstance();
        boolean saved;
        try (Connection conn = dao.getConnection()) {
            saved = dao.updateBatch(conn, batch);
            // Elements are saved only after the batch update succeeded. The saveElement results
            // are ignored, so a failed element save does not change the return value.
            if (saved && batch.getBatchElements() != null) {
                for (MediaBatchElement e : batch.getBatchElements()) {
                    // New elements take the batch's owner as their user.
                    if (e.getBatchElementId() <= 0) {
                        e.setUserId(batch.getUserId());
                    }
                    dao.saveElement(conn, batch.getBatchId(), e);
                }
            }
        }
        // Sent whether or not the update saved anything.
        notifyChange(batch.getBatchId());
        return saved;
    }

    public boolean updateMediaBatchName(MediaBatch batch) throws SQLException {
        try (Connection conn = dao.getConnection()) {
            // Does not call notifyChange.
            return dao.updateBatchName(conn, batch);
        }
    }

    /** Deletes an element of the batch with its supplemental elements. */
    public void deleteBatchElement(long batchId, long batchElementId) throws SQLException {
        try (Connection conn = dao.getConnection()) {
            // Matching by parentElementId removes the element's supplemental rows in the same
            // statement.
            if (dao.update(conn, "DELETE FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ? AND (batchElementId = ?"
                    + " OR parentElementId = ?)", batchId, batchElementId, batchElementId) == 0) {
                // No row deleted means the element is not in that batch; the exception also skips
                // the notification.
                throw new SQLException("Batch " + batchId + " has no element " + batchElementId);
            }
        }
        notifyChange(batchId);
    }

    /** The batch's restriction; an unrestricted one when none was set. */
    public BatchRestrictionOptions getBatchRestriction(long batchId) throws SQLException {
        // Rows are read into a list, and only the first one is used.
        List<BatchRestrictionOptions> list = dao.query("SELECT restricted, releaseTime, allowedCredentials"
                + " FROM BATCH_RESTRICTIONS WHERE batchId = ?", rs -> {
                    BatchRestrictionOptions o = new BatchRestrictionOptions();
                    o.setRestricted(rs.getBoolean("restricted"));
                    o.setReleaseTime(rs.getLong("releaseTime"));
                    o.setAllowedCredentials(rs.getString("allowedCredentials"));
                    return o;
                }, batchId);
        // With no row, a default options object is returned; batchId is set in both cases so
        // callers can save it back.
        BatchRestrictionOptions options = list.isEmpty() ? new BatchRestrictionOptions() : list.get(0);
        options.setBatchId(batchId);
        return options;
    }

    public void saveBatchRestriction(BatchRestrictionOptions o) throws SQLException {
        // REPLACE overwrites a row with the same unique key instead of failing on it.
        dao.update("REPLACE INTO BATCH_RESTRICTIONS (batchId, restricted, releaseTime, allowedCredentials)"
                + " VALUES (?, ?, ?, ?)", o.getBatchId(), o.isRestricted(), o.getReleaseTime(), o.getAllowedCredentials());
        notifyChange(o.getBatchId());
    }

    /** The import statuses of the batch's data files, of the given names only when names are given. */
    public List<FileImportStatus> getFileImportStatuses(long batchId, String[] fileNames) throws SQLException {
        List<FileImportStatus> all = dao.query("SELECT batchId, fileName, status, recordCount, message, updated"
                + " FROM FILE_IMPORT_STATUS WHERE batchId = ? ORDER BY updated", rs -> {
                    FileImportStatus s = new FileImportStatus();
                    s.setBatchId(rs.getLong("batchId"));
                    s.setFileName(rs.getString("fileName"));
                    s.setStatus(rs.getInt("status"));
                    s.setRecordCount(rs.getInt("recordCount"));
                    s.setMessage(rs.getString("message"));
                    s.setUpdated(rs.getLong("updated"));
                    return s;
                }, batchId);
        // A null array keeps every status, while an empty array removes them all. Matching is
        // exact on file name.
        if (fileNames != null) {
            all.removeIf(s -> !Arrays.asList(fileNames).contains(s.getFileName()));
        }
        return all;
    }

    /** Records how the import of a data file of a batch went (one row per batch and file name). */
    public void saveFileImportStatus(FileImportStatus s) throws SQLException {
        // The updated value is always the current time; any value set on s is ignored. No listener
        // is notified.
        dao.update("REPLACE INTO FILE_IMPORT_STATUS (batchId, fileName, status, recordCount, message, updated)"
                + " VALUES (?, ?, ?, ?, ?, ?)", s.getBatchId(), s.getFileName(), s.getStatus(), s.getRecordCount(),
                s.getMessage(), System.currentTimeMillis());
    }
}
