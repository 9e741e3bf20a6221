/*
 * JAXB element that names one source media by parentName and lists the MediaBatchElement entries
 * of its supplemental files as repeated mediaBatchElement elements. BatchSupplMediaList holds one
 * of these per source media.
 */
package com.selmevia.orion.editor.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatchElement;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** A source media (by file name) and the batch elements of its supplemental files. */
@XmlRootElement(name = "supplMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class SupplMediaList {

    /**
     * Bound as a parentName element through field access; it is null until set.
     */
    private String parentName;

    @XmlElement(name = "mediaBatchElement")
    private List<MediaBatchElement> batchElements;

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }

    public void setBatchElements(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }
}
