/*
 * Bean for one collection: its keys, paths, field lists and image server paths, with helpers for
 * copying, default detection, cloud checks and image server lookup. copyTo gives the target its
 * own lists, but the Sps objects inside them are shared. getSps scans spsList in order and answers
 * the first match, so list order decides between overlapping entries.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/** A row of COLLECTIONS with its image server paths (SPS). Unique id 0 is the default media collection. */
@XmlRootElement(name = "collection")
public class Collection implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Built from the package-private DEFAULT constant of LunaCollectionId; one shared instance.
     */
    public static final LunaCollectionId DEFAULT_LCID = new LunaCollectionId(LunaCollectionId.DEFAULT);

    private LunaCollectionId id;
    /**
     * The int key the DAO uses as uniqueId to scope MEDIA_BATCHES rows to this collection.
     */
    private int uniqueId;
    private String name;
    private String owner;
    private String templateName;
    private String repositoryBasePath;
    private String spsBaseUrl;
    /**
     * A comma-separated list of element types; null or blank turns cloud storage off.
     */
    private String cloudStorage;
    private List<String> sortFields = new ArrayList<>();
    private List<String> thumbFields = new ArrayList<>();
    private List<Sps> spsList = new ArrayList<>();

    /** Copies every property but the id. */
    public void copyTo(Collection other) {
        // The target's id is left as it was, so a copy keeps its own identity. The lists are new
        // copies, so adding to one collection's list leaves the other unchanged.
        other.uniqueId = uniqueId;
        other.name = name;
        other.owner = owner;
        other.templateName = templateName;
        other.repositoryBasePath = repositoryBasePath;
        other.spsBaseUrl = spsBaseUrl;
        other.cloudStorage = cloudStorage;
        other.sortFields = new ArrayList<>(sortFields);
        other.thumbFields = new ArrayList<>(thumbFields);
        other.spsList = new ArrayList<>(spsList);
    }

    public boolean isDefault() {
        // Decided by uniqueId alone; the id object is not consulted.
        return uniqueId == 0;
    }

    public String getCollectionIdString() {
        return id == null ? null : id.toString();
    }

    public boolean isCloudEnabled() {
        // Whitespace-only text counts as disabled, the same as null.
        return cloudStorage != null && !cloudStorage.trim().isEmpty();
    }

    public CloudStorageProperty getCloudStorageProperty() {
        // A new object on each call, built from the current cloudStorage text.
        return new CloudStorageProperty(cloudStorage);
    }

    /** The image server path of a resolution, or null when the collection has none. */
    public Sps getSps(int spsNum, String format, int mediaType, int resolution) {
        // Answers the first entry whose matches call accepts, or null on an empty list.
        for (Sps sps : spsList) {
            if (sps.matches(spsNum, format, mediaType, resolution)) {
                return sps;
            }
        }
        return null;
    }

    public LunaCollectionId getId() {
        return id;
    }

    public void setId(LunaCollectionId id) {
        this.id = id;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getRepositoryBasePath() {
        return repositoryBasePath;
    }

    public void setRepositoryBasePath(String repositoryBasePath) {
        this.repositoryBasePath = repositoryBasePath;
    }

    public String getSpsBaseUrl() {
        return spsBaseUrl;
    }

    public void setSpsBaseUrl(String spsBaseUrl) {
        this.spsBaseUrl = spsBaseUrl;
    }

    public String getCloudStorage() {
        return cloudStorage;
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public List<String> getSortFields() {
        // The getters here hand out the live lists, so changes made through them change this
        // collection.
        return sortFields;
    }

    public void setSortFields(List<String> sortFields) {
        this.sortFields = sortFields;
    }

    public List<String> getThumbFields() {
        return thumbFields;
    }

    public void setThumbFields(List<String> thumbFields) {
        this.thumbFields = thumbFields;
    }

    public List<Sps> getSpsList() {
        return spsList;
    }

    public void setSpsList(List<Sps> spsList) {
        this.spsList = spsList;
    }
}
