// Stand-in for the maker's insight server library: file path helpers.
package com.talrabex.insight.server;

import java.io.File;

public class InsightUtilities {

    /** Joins a folder and a relative path with exactly one separator between them. */
    public static String concatFilepath(String dir, String path) {
        if (dir == null || dir.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return dir;
        }
        boolean dirEnds = dir.endsWith("/") || dir.endsWith(File.separator);
        boolean pathStarts = path.startsWith("/") || path.startsWith(File.separator);
        if (dirEnds && pathStarts) {
            return dir + path.substring(1);
        }
        return dirEnds || pathStarts ? dir + path : dir + File.separator + path;
    }
}
