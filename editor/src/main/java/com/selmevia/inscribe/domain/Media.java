/*
 * Bean for one media with its resolution files. addImageResolution records an ImageResFile and
 * also precomputes that resolution's url in urlSizes, keyed by resolution number. Later url
 * lookups only read the map, so lps must be set before files are added: a later setLps does not
 * rebuild stored urls.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;

/** A row of MEDIA with its resolution files (MEDIA_RESOLUTIONS). */
@XmlRootElement(name = "media")
public class Media implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mediaId;
    private LunaCollectionId lunaCollectionId;
    private long batchId;
    private int mediaType;
    private Lps lps;
    private String fileName;
    private String sourceFileName;
    private short status;
    private boolean restricted;
    private List<ImageResFile> resolutions = new ArrayList<>();
    /**
     * A TreeMap keeps the urls ordered by resolution number.
     */
    private Map<Integer, String> urlSizes = new TreeMap<>();

    public Media() {
    }

    public Media(LunaCollectionId lunaCollectionId, long mediaId, int mediaType, Lps lps, String fileName) {
        this.lunaCollectionId = lunaCollectionId;
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.lps = lps;
        this.fileName = fileName;
    }

    public void addImageResolution(int spsNum, String resFileName, int resolution, String format, int width,
            int height, String spsUrl) {
        ImageResFile f = new ImageResFile();
        f.setSpsNum(spsNum);
        f.setResFileName(resFileName);
        f.setResolutionSize(resolution);
        f.setFormat(format);
        f.setWidth(width);
        f.setHeight(height);
        f.setMediaType(mediaType);
        f.setSpsUrl(spsUrl);
        resolutions.add(f);
        // The url is base, then folder, then file. For example, spsUrl "base", lps "57" and file
        // "f.jpg" give "base/57/f.jpg". A null spsUrl gives "/57/f.jpg", and a null lps gives
        // "base/f.jpg". Adding a resolution twice keeps both list entries, but the map holds only
        // the later url.
        StringBuilder url = new StringBuilder(spsUrl == null ? "" : spsUrl);
        if (lps != null && lps.getLpsValue() != null) {
            url.append('/').append(lps.getLpsValue());
        }
        urlSizes.put(resolution, url.append('/').append(resFileName).toString());
    }

    /** The url of the file of a resolution (image server path, batch folder (LPS), file name), or null. */
    public String getUrlSize(int resolution) {
        return urlSizes.get(resolution);
    }

    public void setUrlSize(int resolution, String url) {
        // Overrides the stored url without touching the resolutions list.
        urlSizes.put(resolution, url);
    }

    public String getUrlSize0() {
        // The url of resolution 0, or null when none was added or set.
        return getUrlSize(0);
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public LunaCollectionId getLunaCollectionId() {
        return lunaCollectionId;
    }

    public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
        this.lunaCollectionId = lunaCollectionId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public Lps getLps() {
        return lps;
    }

    public void setLps(Lps lps) {
        this.lps = lps;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public short getStatus() {
        return status;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public List<ImageResFile> getResolutions() {
        return resolutions;
    }

    public void setResolutions(List<ImageResFile> resolutions) {
        this.resolutions = resolutions;
    }

    public Map<Integer, String> getUrlSizes() {
        return urlSizes;
    }

    public void setUrlSizes(Map<Integer, String> urlSizes) {
        this.urlSizes = urlSizes;
    }
}
