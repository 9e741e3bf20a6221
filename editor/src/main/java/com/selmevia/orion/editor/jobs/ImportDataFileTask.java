/*
 * Adds the name of the data file to import to the job inputs inherited from GenericTask.
 */
package com.selmevia.orion.editor.jobs;

/**
 * A job importing a data file into records.
 */
public class ImportDataFileTask extends GenericTask {

    protected String fileName;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
