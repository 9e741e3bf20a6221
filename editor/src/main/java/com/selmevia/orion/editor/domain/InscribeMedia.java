/*
 * Extends the media row with a search result's composite id, record id and summary fields, and
 * turns it into JSON. The static helpers split a composite id on '~'. An id with the collection
 * has five parts and one without has two, and the last two parts are always the record id and the
 * media id.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Media;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import net.sf.json.JSONObject;

import org.springframework.beans.BeanUtils;

/**
 * A media (or a record and its media) as found by a search: the media row's properties, the
 * index id, the record id and the requested index fields.
 * <p>
 * Its id is "&lt;collection id&gt;~&lt;record id&gt;~&lt;media id&gt;" (see CollectionTools).
 */
@XmlRootElement(name = "inscribeMedia")
public class InscribeMedia extends Media {

    private String id;
    private String recordId;
    /**
     * A LinkedHashMap keeps the summary fields in insertion order, and toJSONObject writes them in
     * that order.
     */
    private Map<String, String> summaryFields = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public Map<String, String> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(Map<String, String> summaryFields) {
        this.summaryFields = summaryFields;
    }

    /** Copies every property of another search result into this one. */
    public void copyFrom(InscribeMedia other) {
        // copyProperties also copies the summaryFields reference. The next line then replaces it
        // with a copy, so later changes to either object's map do not reach the other.
        BeanUtils.copyProperties(other, this);
        summaryFields = new LinkedHashMap<>(other.getSummaryFields());
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        json.accumulate("mediaId", getMediaId());
        json.accumulate("id", id);
        // A null record id is left out of the JSON entirely.
        if (recordId != null) {
            json.accumulate("recordId", recordId);
        }
        // accumulate on a key that is already present turns the value into an array. A summary
        // field named mediaId, id or recordId therefore joins those values instead of replacing
        // them.
        for (Map.Entry<String, String> f : summaryFields.entrySet()) {
            json.accumulate(f.getKey(), f.getValue());
        }
        return json;
    }

    /** The media id part of a media id (the last part), or null when it is empty. */
    public static String getMediaId(String id, boolean withCollection) {
        String[] parts = split(id, withCollection);
        return parts == null ? null : parts[1];
    }

    /** The record id part of a media id (the part before the media id), or null when it is empty. */
    public static String getRecordId(String id, boolean withCollection) {
        String[] parts = split(id, withCollection);
        return parts == null ? null : parts[0];
    }

    private static String[] split(String id, boolean withCollection) {
        if (id == null) {
            return null;
        }
        // The limit -1 keeps trailing empty parts, so "12~" splits into two parts instead of one.
        // That lets an empty media id come back as null instead of failing the part count.
        String[] parts = id.split("~", -1);
        // Any other number of parts answers null. For example, "A~B~C~12~34" with the collection
        // gives record "12" and media "34", and "12~34" without the collection gives the same.
        int need = withCollection ? 5 : 2;
        if (parts.length != need) {
            return null;
        }
        String record = parts[need - 2];
        String media = parts[need - 1];
        return new String[] {record.isEmpty() ? null : record, media.isEmpty() ? null : media};
    }
}
