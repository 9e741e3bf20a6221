/*
 * JAXB-mapped holder of a record's id, collection, field values and optional media. Because of
 * FIELD access it is marshalled straight from its fields, so the getters play no part in the XML.
 * JAXB needs the no-argument constructor. The other constructor sets everything except the media,
 * which setMedia adds later when the record has one.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;

import java.util.LinkedHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A record (or authority record) with the values of the requested fields and, when it is linked
 * to one, its media.
 */
@XmlRootElement(name = "inscribeMediaRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaRecord {

    private String recordId;
    private LunaCollectionId lunaCollectionId;
    /**
     * A LinkedHashMap keeps the fields in the order the caller put them.
     */
    private LinkedHashMap<String, Object> fieldValueMap;
    /**
     * True marks an authority record, as the constructor's parameter says.
     */
    private boolean independent;
    private Media media;

    public InscribeMediaRecord() {
    }

    /** @param independent whether the record is an authority record */
    public InscribeMediaRecord(String recordId, LunaCollectionId lunaCollectionId,
            LinkedHashMap<String, Object> fieldValueMap, boolean independent) {
        this.recordId = recordId;
        this.lunaCollectionId = lunaCollectionId;
        // The map is stored as given, not copied, so later changes the caller makes to it show in
        // this record.
        this.fieldValueMap = fieldValueMap;
        this.independent = independent;
    }

    public String getRecordId() {
        return recordId;
    }

    public LinkedHashMap<String, Object> getFieldValueMap() {
        return fieldValueMap;
    }

    public boolean isIndependent() {
        return independent;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }
}
