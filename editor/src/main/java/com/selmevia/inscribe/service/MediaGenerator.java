/*
 * Builds media rows from processed resolution files and turns a batch's latest media into editor
 * documents. addMediaFilesData makes one media for the whole file list, adds one image resolution
 * per file with its serving URL, and persists it through MediaService. generateEditorMedia reads
 * back only the media held by the batch's last element.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.orion.editor.domain.MediaVo;
import com.talrabex.insight.server.ImageFile;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Turns processed resolution files into media rows, and media rows into editor media documents. */
public class MediaGenerator {

    private final String baseMediaDir;
    private final String baseMediaURL;

    public MediaGenerator(String baseMediaDir, String baseMediaURL) {
        this.baseMediaDir = baseMediaDir;
        this.baseMediaURL = baseMediaURL;
    }

    public String getBaseMediaDir() {
        return baseMediaDir;
    }

    public String getBaseMediaURL() {
        return baseMediaURL;
    }

    /** A new media row of the batch with one resolution per file, served by the collection's SPS 1 or the media url. */
    public Media addMediaFilesData(MediaBatch batch, List<ImageFile> files) throws SQLException {
        // Throws IndexOutOfBoundsException on an empty list. The first file supplies the media
        // type and file name of the whole media.
        ImageFile first = files.get(0);
        Media media = new Media(batch.getCollection().getId(), -1L, first.mediaType, batch.getLps(), first.filename);
        media.setBatchId(batch.getBatchId());
        for (ImageFile f : files) {
            String format = ImageFile.getFormatTypeToString(f.format);
            // Uses SPS number 1 of the collection. Without a matching row, the URL becomes
            // baseMediaURL + "/Size" + resolution, for example ".../Size3" for resolution 3.
            Sps sps = batch.getCollection().getSps(1, format, f.mediaType, f.resolution);
            media.addImageResolution(1, f.filename, f.resolution, format, f.imageSize.width, f.imageSize.height,
                    sps != null ? sps.getUrl() : baseMediaURL + "/Size" + f.resolution);
        }
        // Persists before returning, so an SQLException here means the caller gets no media back.
        new MediaService().createMedia(media);
        return media;
    }

    /** The document of the media the batch's newest element was just given (none when it has no media). */
    public List<MediaVo> generateEditorMedia(MediaBatch batch) {
        List<MediaVo> docs = new ArrayList<>();
        List<MediaBatchElement> elements = batch.getBatchElements();
        // Only the last element is read, so the result has at most one document, and none when
        // that element has no media attached.
        Media media = elements == null || elements.isEmpty() ? null : elements.get(elements.size() - 1).getMedia();
        if (media != null) {
            docs.add(new MediaVo(media));
        }
        return docs;
    }
}
