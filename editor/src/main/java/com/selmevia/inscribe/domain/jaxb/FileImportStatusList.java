/*
 * Wraps the file import statuses of a batch under a single fileImportStatusList root for XML
 * output. The list is held by reference, and it is null until it is given through the constructor
 * or the setter.
 */
package com.selmevia.inscribe.domain.jaxb;

import com.selmevia.inscribe.domain.FileImportStatus;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "fileImportStatusList")
public class FileImportStatusList {

    private List<FileImportStatus> fileImportStatuses;

    public FileImportStatusList() {
    }

    public FileImportStatusList(List<FileImportStatus> fileImportStatuses) {
        this.fileImportStatuses = fileImportStatuses;
    }

    public List<FileImportStatus> getFileImportStatuses() {
        return fileImportStatuses;
    }

    public void setFileImportStatuses(List<FileImportStatus> fileImportStatuses) {
        this.fileImportStatuses = fileImportStatuses;
    }
}
