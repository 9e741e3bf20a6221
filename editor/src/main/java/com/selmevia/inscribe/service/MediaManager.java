/*
 * Creates, reads and deletes a collection's batches through the shared DAO, and maps local file
 * paths to served paths. The three create methods differ only in batch type, LPS and authority
 * name, and all of them pass through create. Each database call opens and closes its own
 * connection. uploadMediaFiles does no I/O: it builds new ImageFile objects whose paths are
 * rewritten below the media URL.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.MediaBatch;
import com.talrabex.insight.server.ImageFile;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/** Creates, finds and deletes the batches of a collection, and places uploaded files under the media url. */
public class MediaManager {

    private final CcMediaBatchDao dao = CcMediaBatchDao.getInstance();

    public MediaBatch createBatch(Collection collection, String batchName, String userId, String lps)
            throws SQLException {
        return create(collection, batchName, userId, lps, MediaBatch.TYPE_MEDIA, null);
    }

    public MediaBatch createBookBatch(Collection collection, String batchName, String userId, String lps)
            throws SQLException {
        // Same as createBatch except for the book type.
        return create(collection, batchName, userId, lps, MediaBatch.TYPE_BOOK, null);
    }

    public MediaBatch createAuthorityBatch(Collection collection, String batchName, String userId,
            String authorityName) throws SQLException {
        // A blank or null authority name fails before any database work.
        if (StringUtils.isBlank(authorityName)) {
            throw new IllegalArgumentException("An authority batch needs an authority name");
        }
        return create(collection, batchName, userId, null, MediaBatch.TYPE_AUTHORITY, authorityName);
    }

    private MediaBatch create(Collection collection, String batchName, String userId, String lps, int type,
            String authorityName) throws SQLException {
        // A null collection fails here, before the batch is built.
        if (collection == null) {
            throw new IllegalArgumentException("No such collection");
        }
        MediaBatch batch = new MediaBatch();
        batch.setCollection(collection);
        batch.setBatchName(batchName);
        // userId must be a decimal number; other text throws NumberFormatException before anything
        // is stored.
        batch.setUserId(Long.parseLong(userId));
        batch.setBatchType(type);
        batch.setAuthorityName(authorityName);
        // Authority batches always pass null here, so they carry no LPS.
        if (lps != null) {
            batch.setLps(new Lps(lps));
        }
        try (Connection conn = dao.getConnection()) {
            dao.insertBatch(conn, batch);
        }
        return batch;
    }

    public MediaBatch getBatch(Collection collection, long batchId) throws SQLException {
        try (Connection conn = dao.getConnection()) {
            return dao.getMediaBatchByBatchId(batchId, collection, conn);
        }
    }

    /** The collection's batches of a type and user, each when given. */
    public List<MediaBatch> getBatches(Collection collection, Integer batchType, Long userId) throws SQLException {
        // The trailing null means no authority name filter.
        return dao.getBatches(collection, batchType, userId, null);
    }

    public List<MediaBatch> getBatchesByAuthorityName(Collection collection, String authorityName)
            throws SQLException {
        // Fixes the type to authority and leaves the user unfiltered.
        return dao.getBatches(collection, MediaBatch.TYPE_AUTHORITY, null, authorityName);
    }

    /** Deletes the batch with its elements, restriction and import statuses; false when the collection has no such batch. */
    public boolean deleteBatch(Collection collection, long batchId) throws SQLException {
        try (Connection conn = dao.getConnection()) {
            return dao.deleteBatch(conn, collection, batchId);
        }
    }

    /** The files as served: a path below the media folder becomes the same path below the media url. */
    public List<ImageFile> uploadMediaFiles(List<ImageFile> files, String baseMediaUrl, String baseMediaDir) {
        List<ImageFile> served = new ArrayList<>();
        for (ImageFile f : files) {
            String path = f.filepath;
            // Paths that are null or outside baseMediaDir are copied unchanged.
            if (path != null && path.startsWith(baseMediaDir)) {
                // For example, with baseMediaDir "/data/media" and baseMediaUrl "/m/", the path
                // "/data/media\2\a.jpg" gives "\2\a.jpg". The slashes are then turned into
                // "/2/a.jpg", the leading "/" is dropped, and the result is "/m/2/a.jpg". One
                // slash always joins the two parts.
                path = StringUtils.removeEnd(baseMediaUrl, "/") + "/"
                        + StringUtils.removeStart(path.substring(baseMediaDir.length()).replace('\\', '/'), "/");
            }
            // A new ImageFile is built, so the input list and its files are left unchanged.
            served.add(new ImageFile(f.imageSize, f.resolution, path, f.format, f.mediaType, f.filename));
        }
        return served;
    }
}
