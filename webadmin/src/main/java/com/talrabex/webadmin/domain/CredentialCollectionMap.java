/*
 * Maps one row per credential and collection, keyed on both ids together as a composite key
 * through the two @Id getters. Equality and hash code use only those two ids, so the role and
 * resolution limits never decide identity; CredentialCollectionMapServiceImpl builds fresh
 * instances and relies on that key to overwrite the stored row.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The role a credential holds in one collection, with that role's viewing and export limits.
 */
@Entity
@Table(name = "CREDENTIALCOLLECTIONMAP")
public class CredentialCollectionMap implements Serializable {

    private static final long serialVersionUID = 1L;
    private Integer credentialsId;
    private String collectionId;
    private String role;
    /**
     * Integer, so a row may hold null; the update in CredentialCollectionMapServiceImpl sets both
     * limits from an int, so it is never null there.
     */
    private Integer maxViewableResolution;
    private Integer maxExportResolution;

    @Id
    public Integer getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(Integer credentialsId) {
        this.credentialsId = credentialsId;
    }

    @Id
    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getMaxViewableResolution() {
        return maxViewableResolution;
    }

    public void setMaxViewableResolution(Integer maxViewableResolution) {
        this.maxViewableResolution = maxViewableResolution;
    }

    public Integer getMaxExportResolution() {
        return maxExportResolution;
    }

    public void setMaxExportResolution(Integer maxExportResolution) {
        this.maxExportResolution = maxExportResolution;
    }

    @Override
    public boolean equals(Object o) {
        // Two maps for credential 5 in collection "c1" are equal even with different roles,
        // matching how the session identifies the row.
        return o instanceof CredentialCollectionMap && Objects.equals(credentialsId, ((CredentialCollectionMap) o).credentialsId)
                && Objects.equals(collectionId, ((CredentialCollectionMap) o).collectionId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(credentialsId, collectionId);
    }
}
