/*
 * JAXB view of a batch's supplemental files: a source count plus one supplMediaList element per
 * source media. Field access binds the private fields directly.
 */
package com.selmevia.orion.editor.domain.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/** The supplemental files of a batch, grouped by source media. */
@XmlRootElement(name = "batchSupplMediaList")
@XmlAccessorType(XmlAccessType.FIELD)
public class BatchSupplMediaList {

    /**
     * Bound as a sourceCount element, named after the field; it can only be set through the
     * constructor.
     */
    private int sourceCount;

    @XmlElement(name = "supplMediaList")
    private List<SupplMediaList> mediaSupplItems;

    /**
     * JAXB needs this constructor to unmarshal; it leaves sourceCount at 0 and the list null.
     */
    public BatchSupplMediaList() {
    }

    public BatchSupplMediaList(int sourceCount) {
        this.sourceCount = sourceCount;
    }

    public int getSourceCount() {
        return sourceCount;
    }

    public List<SupplMediaList> getMediaSupplItems() {
        return mediaSupplItems;
    }

    public void setMediaSupplItems(List<SupplMediaList> mediaSupplItems) {
        this.mediaSupplItems = mediaSupplItems;
    }
}
