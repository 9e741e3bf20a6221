/*
 * Maps one row of MEDIACOLLECTIONS to a JPA entity through property access: every mapping
 * annotation sits on a getter, so the provider reads and writes state through the getters and
 * setters rather than the fields. Four properties carry @Id (id, uniqueCollectionId, institutionId
 * and collectionId), and together they form the persistence key. Most descriptive columns are
 * fixed after insert; only collectionName, sortOrder and the key properties lack a column setting.
 * Java identity is narrower than the persistence key, because equals and hashCode look only at id,
 * compared without regard to case.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Collection record in MEDIACOLLECTIONS; TABLE_PER_CLASS means any subclass entity gets its own
 * full table.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@Table(name = "MEDIACOLLECTIONS")
public class MediaCollection implements Serializable {

    /**
     * Java serialization treats any stream carrying the same serialVersionUID as compatible, so if
     * fields are added or removed while this stays at 1, older serialized instances still load,
     * and fields absent from the stream take default values.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Every field is an object type, so a new instance starts with all values null. A database
     * NULL read back stays null rather than becoming 0 or false, and callers unboxing these values
     * must check for null first.
     */
    private String id;
    private Integer serverId;
    private String uniqueCollectionId;
    private String institutionId;
    private String vcid;
    private String standardName;
    private String collectionName;
    private Integer userId;
    private String userName;
    private Integer collectionId;
    private String groupName;
    private String groupKeyCode;
    private Integer groupProfileId;
    private String sessionCodeKey;
    private String sessionGroupName;
    private String serverAddress;
    private Integer serverPort;
    private Boolean virtualCollection;
    private String languageCode;
    private String countryCode;
    private String copyrightStatement;
    private Boolean medeEnabled;
    private Integer type;
    private String abbreviatedName;
    private Integer sortOrder;
    private Boolean publicCollection;
    private Integer userCollection;
    private Integer profileId;
    private Integer totalMediaCount;
    private String collectionType;

    /**
     * JPA creates entities reflectively through a no-argument constructor and then fills them
     * through the setters, so this constructor must stay even though the class body never calls
     * it.
     */
    public MediaCollection() {
    }

    /**
     * Sets only id and leaves the other three key properties and all columns null. Because equals
     * reads nothing but id, such an instance still equals a fully loaded row whose id matches
     * ignoring case.
     */
    public MediaCollection(String id) {
        this.id = id;
    }
    
    /**
     * id is one of the four key properties and the only one that equals and hashCode read, so it
     * should be set before an instance is placed in a hash-based set or map.
     */
    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Columns marked updatable = false are written only on insert; later changes to these fields
     * are ignored by updates.
     */
    @Column(updatable = false)
    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    /**
     * uniqueCollectionId is part of the persistence key but plays no part in Java equality. For
     * example, instances with ids "x1" and "X1" but different institutionId values are equal in
     * Java, although they name different keys in the table.
     */
    @Id
    public String getUniqueCollectionId() {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(String uniqueCollectionId) {
        this.uniqueCollectionId = uniqueCollectionId;
    }

    @Id
    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    /**
     * collectionId is the only Integer among the four key properties; the other three are Strings.
     * Like the other two non-id parts of the key, it is ignored by equals and hashCode.
     */
    @Id
    public Integer getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Integer collectionId) {
        this.collectionId = collectionId;
    }

    @Column(updatable = false)
    public String getVcid() {
        return vcid;
    }

    public void setVcid(String vcid) {
        this.vcid = vcid;
    }

    @Column(updatable = false)
    public String getStandardName() {
        return standardName;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    /**
     * collectionName is updatable, unlike most descriptive fields here, so renames persist.
     */
    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    @Column(updatable = false)
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @Column(updatable = false)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Column(updatable = false)
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    @Column(updatable = false)
    public String getGroupKeyCode() {
        return groupKeyCode;
    }

    public void setGroupKeyCode(String groupKeyCode) {
        this.groupKeyCode = groupKeyCode;
    }

    @Column(updatable = false)
    public Integer getGroupProfileId() {
        return groupProfileId;
    }

    public void setGroupProfileId(Integer groupProfileId) {
        this.groupProfileId = groupProfileId;
    }

    @Column(updatable = false)
    public String getSessionCodeKey() {
        return sessionCodeKey;
    }

    public void setSessionCodeKey(String sessionCodeKey) {
        this.sessionCodeKey = sessionCodeKey;
    }

    @Column(updatable = false)
    public String getSessionGroupName() {
        return sessionGroupName;
    }

    public void setSessionGroupName(String sessionGroupName) {
        this.sessionGroupName = sessionGroupName;
    }

    @Column(updatable = false)
    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    @Column(updatable = false)
    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    @Column(updatable = false)
    public Boolean getVirtualCollection() {
        return virtualCollection;
    }

    public void setVirtualCollection(Boolean virtualCollection) {
        this.virtualCollection = virtualCollection;
    }

    @Column(updatable = false)
    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    @Column(updatable = false)
    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Column(updatable = false)
    public String getCopyrightStatement() {
        return copyrightStatement;
    }

    public void setCopyrightStatement(String copyrightStatement) {
        this.copyrightStatement = copyrightStatement;
    }

    @Column(updatable = false)
    public Boolean getMedeEnabled() {
        return medeEnabled;
    }

    public void setMedeEnabled(Boolean medeEnabled) {
        this.medeEnabled = medeEnabled;
    }

    @Column(updatable = false)
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    @Column(updatable = false)
    public String getAbbreviatedName() {
        return abbreviatedName;
    }

    public void setAbbreviatedName(String abbreviatedName) {
        this.abbreviatedName = abbreviatedName;
    }

    /**
     * sortOrder is also updatable so collections can be reordered after creation.
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Column(updatable = false)
    public Boolean getPublicCollection() {
        return publicCollection;
    }

    public void setPublicCollection(Boolean publicCollection) {
        this.publicCollection = publicCollection;
    }

    @Column(updatable = false)
    public Integer getUserCollection() {
        return userCollection;
    }

    public void setUserCollection(Integer userCollection) {
        this.userCollection = userCollection;
    }

    @Column(updatable = false)
    public Integer getProfileId() {
        return profileId;
    }

    public void setProfileId(Integer profileId) {
        this.profileId = profileId;
    }

    @Column(updatable = false)
    public Integer getTotalMediaCount() {
        return totalMediaCount;
    }

    public void setTotalMediaCount(Integer totalMediaCount) {
        this.totalMediaCount = totalMediaCount;
    }

    /**
     * collectionType is a free String kept next to the Integer type column. Nothing in this class
     * checks or links the two, so each is stored exactly as given.
     */
    @Column(updatable = false)
    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        this.collectionType = collectionType;
    }
    
     /**
      * Rejects null and objects that are not MediaCollection, then compares ids only. If the other
      * object's id is null, equalsIgnoreCase returns false.
      */
     @Override
    public boolean equals(Object instance) {
        if (instance == null) {
            return false;
        }
        // The test uses instanceof rather than comparing classes, so an instance of a subclass
        // entity can equal an instance of this class when their ids match.
        if (!(instance instanceof MediaCollection)) {
            return false;
        }
        MediaCollection other = (MediaCollection) instance;
        // Compares id ignoring case, as hashCode hashes it, so "AB" and "ab" are equal; a null id
        // on this side throws NullPointerException.
        if (!getId().equalsIgnoreCase(other.getId())) {
            return false;
        }
        // Reaching this line means the ids matched ignoring case, as with "Col-7" and "col-7"; no
        // other field, including the other key properties, is compared.
        return true;

    }

    @Override
    public int hashCode() {
        // Worked example: for id "AB", the lowercased "ab" hashes to 97 * 31 + 98 = 3105, so the
        // result is 47 * 7 + 3105 = 3434. "ab" gives the same value, which keeps hashCode
        // consistent with equals.
        int hash = 7;
        // Hash covers only id, ignoring case as equals does; null id gives 329.
        hash = 47 * hash + ((getId() == null) ? 0 : this.id.toLowerCase().hashCode());
        // The result changes whenever id changes, so an instance held in a hash-based collection
        // cannot be found there after its id is reset.
        return hash;
    }
}
