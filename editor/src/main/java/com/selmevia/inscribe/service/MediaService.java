/*
 * Stores and reads media rows and their resolution rows through the shared CcMediaBatchDao
 * singleton, and sets the restricted flag on a batch's media. createMedia writes the MEDIA row
 * first, then uses the value that dao.update answers as the mediaId of each MEDIA_RESOLUTIONS row,
 * all on one connection. getMediaById reads the row back by media id and collection id as a
 * string, then fills its resolutions in a second query.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.dao.CcMediaBatchDao;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/** MEDIA rows and their resolution files (MEDIA_RESOLUTIONS). */
public class MediaService {

    private final CcMediaBatchDao dao = CcMediaBatchDao.getInstance();

    /** Stores a new media with its resolutions; answers (and sets) its id. */
    public long createMedia(Media m) throws SQLException {
        // One connection serves the MEDIA insert and every resolution insert, and
        // try-with-resources closes it even when an insert throws.
        try (Connection conn = dao.getConnection()) {
            // The collection id is stored in its string form, which is the form getMediaById
            // matches on. A null Lps becomes a SQL null instead of a call to getLpsValue. The
            // value update answers is taken as the new row's id.
            long id = dao.update(conn, "INSERT INTO MEDIA (collectionId, batchId, mediaType, lps, fileName,"
                    + " sourceFileName, status) VALUES (?, ?, ?, ?, ?, ?, ?)", String.valueOf(m.getLunaCollectionId()),
                    m.getBatchId(), m.getMediaType(), m.getLps() == null ? null : m.getLps().getLpsValue(),
                    m.getFileName(), m.getSourceFileName(), m.getStatus());
            // Each resolution row carries the parent's id. With an empty resolution list, only the
            // MEDIA row is written.
            for (ImageResFile f : m.getResolutions()) {
                dao.update(conn, "INSERT INTO MEDIA_RESOLUTIONS (mediaId, resolution, spsNum, fileName, format, width,"
                        + " height, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", id, f.getResolutionSize(), f.getSpsNum(),
                        f.getResFileName(), f.getFormat(), f.getWidth(), f.getHeight(), f.getSpsUrl());
            }
            // The id is set on the media only after every resolution row is written, so a thrown
            // insert leaves m without an id.
            m.setMediaId(id);
            return id;
        }
    }

    /** The media of the collection with that id, or null. */
    public Media getMediaById(LunaCollectionId lcid, long mediaId) throws SQLException {
        // The query matches both mediaId and collectionId, so a media id that belongs to another
        // collection gives null.
        List<Media> found = dao.query("SELECT mediaId, batchId, mediaType, lps, fileName, sourceFileName, status,"
                + " restricted FROM MEDIA WHERE mediaId = ? AND collectionId = ?", rs -> {
                    // An Lps object is built for every row, whatever the lps column holds.
                    Media m = new Media(lcid, rs.getLong("mediaId"), rs.getInt("mediaType"),
                            new Lps(rs.getString("lps")), rs.getString("fileName"));
                    m.setBatchId(rs.getLong("batchId"));
                    m.setSourceFileName(rs.getString("sourceFileName"));
                    m.setStatus(rs.getShort("status"));
                    m.setRestricted(rs.getBoolean("restricted"));
                    return m;
                }, mediaId, String.valueOf(lcid));
        // When no row is found, the answer is null and the resolution query is skipped.
        if (found.isEmpty()) {
            return null;
        }
        Media m = found.get(0);
        // Resolutions are added in ascending resolution order. The mapper answers null for each
        // row, so the list the query returns is ignored and only what is added to m counts.
        dao.query("SELECT resolution, spsNum, fileName, format, width, height, url FROM MEDIA_RESOLUTIONS"
                + " WHERE mediaId = ? ORDER BY resolution", rs -> {
                    m.addImageResolution(rs.getInt("spsNum"), rs.getString("fileName"), rs.getInt("resolution"),
                            rs.getString("format"), rs.getInt("width"), rs.getInt("height"), rs.getString("url"));
                    return null;
                }, mediaId);
        return m;
    }

    /** Marks the media of a batch (by its elements or its batch id) restricted or not. */
    public void setBatchMediaRestricted(long batchId, boolean restricted) throws SQLException {
        // A media counts as the batch's when its own batchId matches or when MEDIA_BATCH_ELEMENTS
        // lists it under that batch. Element rows with a mediaId of 0 or less are left out of the
        // subquery. batchId is passed twice, once for each placeholder.
        dao.update("UPDATE MEDIA SET restricted = ? WHERE batchId = ? OR mediaId IN"
                + " (SELECT mediaId FROM MEDIA_BATCH_ELEMENTS WHERE batchId = ? AND mediaId > 0)", restricted, batchId,
                batchId);
    }
}
