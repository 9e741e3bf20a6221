/*
 * Bean for one batch and its elements as the DAO reads and writes them. The collection object
 * supplies the uniqueId that scopes every insert and update, so it must be set before the DAO
 * saves a batch. batchId and lps are filled by DAO.insertBatch. The element list starts empty and
 * is replaced wholesale when the DAO loads a single batch.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/** A row of MEDIA_BATCHES with its elements: one upload session of a user in a collection. */
@XmlRootElement(name = "mediaBatch")
public class MediaBatch implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The values of batchType. A new batch has type 0, TYPE_MEDIA, until set.
     */
    public static final int TYPE_MEDIA = 0;
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_AUTHORITY = 2;

    private long batchId;
    /**
     * Attached by the DAO from the caller, not read from the row.
     */
    private Collection collection;
    private String batchName;
    private int batchStatus;
    private int batchType;
    private String authorityName;
    private int resolutionProfileId;
    /**
     * Null until insertBatch fills it or the DAO maps a row. When mapped from a row, it is never
     * null, though its value may be.
     */
    private Lps lps;
    private int mappingFieldId;
    private String urlPrefix;
    /**
     * The owner. updateBatch never changes it, and getBatches can filter on it.
     */
    private long userId;
    /**
     * getBatches leaves this list empty; getMediaBatchByBatchId replaces it with the loaded
     * elements.
     */
    private List<MediaBatchElement> batchElements = new ArrayList<>();

    public boolean isBookBatch() {
        // Only TYPE_BOOK counts as a book batch; any other value, known or not, answers false.
        return batchType == TYPE_BOOK;
    }

    public void addBatchElement(MediaBatchElement element) {
        // Recreates the list if setBatchElements(null) had cleared it, so adding never throws for
        // that reason.
        if (batchElements == null) {
            batchElements = new ArrayList<>();
        }
        batchElements.add(element);
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public String getBatchName() {
        return batchName;
    }

    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    public int getBatchType() {
        return batchType;
    }

    public void setBatchType(int batchType) {
        this.batchType = batchType;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public int getResolutionProfileId() {
        return resolutionProfileId;
    }

    public void setResolutionProfileId(int resolutionProfileId) {
        this.resolutionProfileId = resolutionProfileId;
    }

    public Lps getLps() {
        return lps;
    }

    public void setLps(Lps lps) {
        this.lps = lps;
    }

    public int getMappingFieldId() {
        return mappingFieldId;
    }

    public void setMappingFieldId(int mappingFieldId) {
        this.mappingFieldId = mappingFieldId;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public List<MediaBatchElement> getBatchElements() {
        return batchElements;
    }

    public void setBatchElements(List<MediaBatchElement> batchElements) {
        this.batchElements = batchElements;
    }
}
