/*
 * JAXB wrapper that puts InscribeMediaRecord items under an inscribeMediaRecordList root as
 * repeated inscribeMediaRecord elements.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.orion.editor.domain.InscribeMediaRecord;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "inscribeMediaRecordList")
@XmlAccessorType(XmlAccessType.FIELD)
public class InscribeMediaRecordList {

    @XmlElement(name = "inscribeMediaRecord")
    private List<InscribeMediaRecord> records;

    /**
     * Needed by JAXB for unmarshalling; records stays null until it is bound.
     */
    public InscribeMediaRecordList() {
    }

    public InscribeMediaRecordList(List<InscribeMediaRecord> records) {
        this.records = records;
    }

    public List<InscribeMediaRecord> getRecords() {
        return records;
    }
}
