/*
 * A serializable, XML-bindable bean for one image server path row, with a method that tells
 * whether the row can serve a requested file. Collection look-ups use matches to pick the row for
 * an SPS number, format, media type and resolution.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * An image server path of a collection: the url under which files of one resolution are served.
 * A null format or a media type of 0 stands for any.
 */
@XmlRootElement(name = "sps")
public class Sps implements Serializable {

    private static final long serialVersionUID = 1L;

    private int spsNum;
    private String format;
    private int mediaType;
    private int resolution;
    private String url;

    /**
     * The SPS number and resolution must be equal, and format and media type act as wildcards when
     * unset. For example, a row (1, null, 0, 3) matches (1, "JPG", 2, 3). A row with format "jpg"
     * also matches "JPG", but it never matches a null format, because equalsIgnoreCase(null) is
     * false.
     */
    public boolean matches(int spsNum, String format, int mediaType, int resolution) {
        return this.spsNum == spsNum && this.resolution == resolution
                && (this.format == null || this.format.equalsIgnoreCase(format))
                && (this.mediaType == 0 || this.mediaType == mediaType);
    }

    public int getSpsNum() {
        return spsNum;
    }

    public void setSpsNum(int spsNum) {
        this.spsNum = spsNum;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
