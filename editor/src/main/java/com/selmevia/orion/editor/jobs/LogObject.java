/*
 * Appends time-stamped lines to one log file. The file is reopened and closed for each line, so
 * nothing stays open or buffered between entries.
 */
package com.selmevia.orion.editor.jobs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A job's log file, &lt;dir&gt;/&lt;baseName&gt;.log, one time-stamped line per entry.
 */
public class LogObject {

    private static final Log logger = LogFactory.getLog(LogObject.class);

    private final File file;

    /** @param append false starts the file afresh */
    public LogObject(String dir, String baseName, boolean append) {
        // Missing parent folders are created; whether creation succeeded is not checked.
        new File(dir).mkdirs();
        this.file = new File(dir, baseName + ".log");
        if (!append) {
            // Only a fresh log deletes the old file. The first call to log creates it again.
            file.delete();
        }
    }

    /**
     * Synchronised per instance, so two threads sharing one LogObject never mix their lines.
     * Separate instances on the same file are not coordinated. The date format is built on every
     * call because SimpleDateFormat cannot be shared between threads.
     */
    public synchronized void log(String line) {
        try (Writer out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line
                    + System.lineSeparator());
        } catch (IOException e) {
            // A failed write is logged and swallowed, so logging never stops the job.
            logger.error("Could not write " + file, e);
        }
    }
}
