/*
 * Bean for the import outcome of one data file of a batch; deleteBatch removes these rows together
 * with their batch.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** A row of FILE_IMPORT_STATUS: how the import of one data file of a batch went. */
@XmlRootElement(name = "fileImportStatus")
public class FileImportStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The values held in status. IN_PROGRESS is 0, so a new object starts in progress until status
     * is set.
     */
    public static final int IN_PROGRESS = 0;
    public static final int DONE = 1;
    public static final int FAILED = 2;

    private long batchId;
    private String fileName;
    /**
     * Expected to be one of the constants above; nothing here checks it.
     */
    private int status;
    private int recordCount;
    private String message;
    private long updated;

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
