/*
 * Wraps media batches under a single mediaBatchList root for XML output. It keeps the caller's
 * list by reference, and the list is null after the no-argument constructor.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.MediaBatch;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "mediaBatchList")
public class MediaBatchList {

    private List<MediaBatch> mediaBatches;

    public MediaBatchList() {
    }

    public MediaBatchList(List<MediaBatch> mediaBatches) {
        this.mediaBatches = mediaBatches;
    }

    public List<MediaBatch> getMediaBatches() {
        return mediaBatches;
    }

    public void setMediaBatches(List<MediaBatch> mediaBatches) {
        this.mediaBatches = mediaBatches;
    }
}
