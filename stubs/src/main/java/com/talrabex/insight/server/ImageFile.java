// Stand-in for the maker's insight server library: one resolution file of a media item.
package com.talrabex.insight.server;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

public class ImageFile {

    /** Format codes are the positions in this list; 0 is an unknown format. */
    private static final List<String> FORMATS = Arrays.asList("unknown", "jpg", "gif", "png", "tif", "jp2", "bmp",
            "pdf", "mp3", "mp4", "mov", "wav");

    public Dimension imageSize;
    public int resolution;
    public String filepath;
    public int format;
    public int mediaType;
    public String filename;

    public ImageFile(Dimension imageSize, int resolution, String filepath, int format, int mediaType, String filename) {
        this.imageSize = imageSize;
        this.resolution = resolution;
        this.filepath = filepath;
        this.format = format;
        this.mediaType = mediaType;
        this.filename = filename;
    }

    public static int getFormatTypeToInt(String format) {
        if (format == null) {
            return 0;
        }
        String f = format.trim().toLowerCase();
        f = f.equals("jpeg") ? "jpg" : f.equals("tiff") ? "tif" : f;
        return Math.max(FORMATS.indexOf(f), 0);
    }

    public static String getFormatTypeToString(int format) {
        return format > 0 && format < FORMATS.size() ? FORMATS.get(format) : FORMATS.get(0);
    }
}
