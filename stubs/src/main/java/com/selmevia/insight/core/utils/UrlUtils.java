// Stand-in for the maker's insight core library: cleans a name taken from a request before it names a file or a URL part.
package com.selmevia.insight.core.utils;

public class UrlUtils {

    /** Keeps letters, digits, spaces, '_', '-' and single dots; null stays null. */
    public static String sanitize(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[^\\p{L}\\p{N} _.-]", "").replaceAll("\\.{2,}", ".").trim();
    }
}
