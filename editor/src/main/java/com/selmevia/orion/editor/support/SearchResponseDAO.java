/*
 * Holds the results of a search call. There are no adders, so hits are added through the list that
 * getResults() returns and facets through the map that getFacets() returns. The total is set
 * separately and may exceed size(), which counts only this page. Facets keep the order of
 * insertion.
 */
package com.selmevia.orion.editor.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of search hits (each a map of field name to its list of stored values), the total hit
 * count and, per facet field, the count of hits holding each value.
 */
public class SearchResponseDAO {

    private final List<Map<String, Object>> results = new ArrayList<>();
    private final Map<String, Map<String, Long>> facets = new LinkedHashMap<>();
    private long numFound;

    public int size() {
        return results.size();
    }

    public Map<String, Object> getResults(int i) {
        return results.get(i);
    }

    public List<Map<String, Object>> getResults() {
        return results;
    }

    public long totalNumFound() {
        return numFound;
    }

    public void setNumFound(long numFound) {
        this.numFound = numFound;
    }

    /** Values of a facet field with the number of hits holding each. */
    public Map<String, Long> getFacets(String field) {
        // Returns null for a field that has no entry, not an empty map.
        return facets.get(field);
    }

    public Map<String, Map<String, Long>> getFacets() {
        return facets;
    }

    /** Per facet field, how many distinct values occur in at least minCount hits. */
    public Map<String, Integer> getFacetFields(int minCount) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Long>> facet : facets.entrySet()) {
            int n = 0;
            for (Long c : facet.getValue().values()) {
                // The count is unboxed here, so a null count throws NullPointerException. For
                // example, counts {a=3, b=1, c=2} with minCount 2 give 2.
                if (c >= minCount) {
                    n++;
                }
            }
            counts.put(facet.getKey(), n);
        }
        return counts;
    }

    /** First stored value of a field in hit i, or null. */
    public String getValue(int i, String field) {
        Object values = results.get(i).get(field);
        // Returns null when the field is missing, is not a List or is an empty list; a first value
        // that is not a String throws ClassCastException.
        return values instanceof List && !((List<?>) values).isEmpty() ? (String) ((List<?>) values).get(0) : null;
    }
}
