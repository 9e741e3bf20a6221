/*
 * Wraps a single folder-name string so it binds as its own XML element. insertBatch fills it with
 * the batch id as text when none is given.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** The folder of a batch's files below each resolution folder of the media directory. */
@XmlRootElement(name = "lps")
public class Lps implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lpsValue;

    /**
     * Needed for XML binding; it leaves the value null.
     */
    public Lps() {
    }

    public Lps(String lpsValue) {
        this.lpsValue = lpsValue;
    }

    public String getLpsValue() {
        return lpsValue;
    }

    public void setLpsValue(String lpsValue) {
        this.lpsValue = lpsValue;
    }
}
