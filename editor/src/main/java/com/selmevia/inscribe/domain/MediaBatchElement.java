/*
 * A serializable, XML-bindable bean for one uploaded file of a media batch. It links the file to
 * its batch, its parent element, its media row and its user. It also records the file's path and
 * name, its element type and status, and cloud storage tracking values. setMedia copies the
 * attached media's id into mediaId. getMedia is marked XmlTransient, so XML output carries only
 * the id and not the nested media. An element built without an explicit type counts as a source.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A row of MEDIA_BATCH_ELEMENTS: one uploaded file of a batch. A source element is its own parent;
 * a supplemental element names its source as parent. Status 0 new, 1 processed, 2 failed.
 */
@XmlRootElement(name = "mediaBatchElement")
public class MediaBatchElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until the row is saved; MediaBatchService treats any value of 0 or below as a new
     * element and looks it up by file name before saving.
     */
    private long batchElementId;
    private long batchId;
    /**
     * For a source this equals its own batchElementId, so deleting a source by id also matches
     * supplemental rows that point to it.
     */
    private long parentElementId;
    private long mediaId;
    private long userId;
    private String srcFilePath;
    private String srcFileName;
    /**
     * Holds the enum's toString() text ("SOURCE" or "SUPPL"); MediaBatchService filters elements
     * by comparing against that text, so a null or other value is not treated as a source.
     */
    private String elementType = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SOURCE.toString();
    /**
     * Starts at 0, which the class comment calls new.
     */
    private int elementStatus;
    private SimpleDate processedTime;
    private String crc32c;
    private long googleCloudUploadTime;
    private long googleCloudLastCheckTime;
    private int googleCloudStatus;
    /**
     * Only a convenience reference; the persisted link is mediaId, which setMedia keeps in step.
     */
    private Media media;

    public MediaBatchElement() {
    }

    /**
     * Leaves every id and status at 0 and the type as a source, ready for
     * MediaBatchService.updateBatchElement to match by file name.
     */
    public MediaBatchElement(String srcFilePath, String srcFileName) {
        this.srcFilePath = srcFilePath;
        this.srcFileName = srcFileName;
    }

    public SimpleDate getProcessedTime() {
        return processedTime;
    }

    public void setProcessedTime(SimpleDate processedTime) {
        this.processedTime = processedTime;
    }

    /**
     * Excluded from XML so a marshalled element does not nest the whole media object.
     */
    @XmlTransient
    public Media getMedia() {
        return media;
    }

    /**
     * Passing null clears the reference but leaves mediaId as it was, so the element still points
     * to its earlier media.
     */
    public void setMedia(Media media) {
        this.media = media;
        if (media != null) {
            this.mediaId = media.getMediaId();
        }
    }

    public long getBatchElementId() {
        return batchElementId;
    }

    public void setBatchElementId(long batchElementId) {
        this.batchElementId = batchElementId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getParentElementId() {
        return parentElementId;
    }

    public void setParentElementId(long parentElementId) {
        this.parentElementId = parentElementId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public void setSrcFileName(String srcFileName) {
        this.srcFileName = srcFileName;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public int getElementStatus() {
        return elementStatus;
    }

    public void setElementStatus(int elementStatus) {
        this.elementStatus = elementStatus;
    }

    public String getCrc32c() {
        return crc32c;
    }

    public void setCrc32c(String crc32c) {
        this.crc32c = crc32c;
    }

    public long getGoogleCloudUploadTime() {
        return googleCloudUploadTime;
    }

    public void setGoogleCloudUploadTime(long googleCloudUploadTime) {
        this.googleCloudUploadTime = googleCloudUploadTime;
    }

    public long getGoogleCloudLastCheckTime() {
        return googleCloudLastCheckTime;
    }

    public void setGoogleCloudLastCheckTime(long googleCloudLastCheckTime) {
        this.googleCloudLastCheckTime = googleCloudLastCheckTime;
    }

    public int getGoogleCloudStatus() {
        return googleCloudStatus;
    }

    public void setGoogleCloudStatus(int googleCloudStatus) {
        this.googleCloudStatus = googleCloudStatus;
    }
}
