/*
 * Value bean for one stored resolution of a media. Media.addImageResolution fills it and copies
 * the media's type into it.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/** One resolution file of a media: its size class, format, dimensions and image server url. */
@XmlRootElement(name = "imageResFile")
public class ImageResFile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * spsNum, format, mediaType and resolutionSize are the four values Collection.getSps takes to
     * find an image server path.
     */
    private int spsNum;
    private String resFileName;
    /**
     * The same number keys this file's url in Media's urlSizes map.
     */
    private int resolutionSize;
    private String format;
    private int width;
    private int height;
    /**
     * Copied from the owning media when the file is added; a later change to the media's type does
     * not update it.
     */
    private int mediaType;
    /**
     * Only the image server base. Media builds the full url by appending the batch folder and
     * resFileName, so this field holds neither.
     */
    private String spsUrl;

    public int getSpsNum() {
        return spsNum;
    }

    public void setSpsNum(int spsNum) {
        this.spsNum = spsNum;
    }

    public String getResFileName() {
        return resFileName;
    }

    public void setResFileName(String resFileName) {
        this.resFileName = resFileName;
    }

    public int getResolutionSize() {
        return resolutionSize;
    }

    public void setResolutionSize(int resolutionSize) {
        this.resolutionSize = resolutionSize;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public String getSpsUrl() {
        return spsUrl;
    }

    public void setSpsUrl(String spsUrl) {
        this.spsUrl = spsUrl;
    }
}
