/*
 * Persists one credential-to-role link in CredentialRoles with a database-generated id, the
 * credential id and the role name. Collection id, role and collection name are @Transient, so they
 * are never stored; only the collection id can be derived from the role name when unset.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A role held by a credential: the credential's own name, or "collectionId:role" for a collection role.
 */
@Entity(name = "CredentialRoles")
@Table(name = "CredentialRoles")
public class CredentialRole {

    private Integer id;
    private Integer credentialsId;
    private String roleName;
    private String collectionId;
    private String role;
    private String collectionName;

    public CredentialRole() {
    }

    public CredentialRole(Integer credentialsId, String roleName) {
        this.credentialsId = credentialsId;
        this.roleName = roleName;
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(Integer credentialsId) {
        this.credentialsId = credentialsId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * When not set, the part of a "collectionId:role" name before its first colon; null for a
     * credential's own role.
     */
    @Transient
    public String getCollectionId() {
        // A fresh RoleProperties parses the name on each call, e.g. "c7:editor" gives "c7"; ":x"
        // also gives null because the colon must follow at least one character. A value given to
        // setCollectionId always wins.
        return collectionId == null && roleName != null ? new RoleProperties(roleName).getCollectionId() : collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @Transient
    public String getRole() {
        // Not derived from roleName the way getCollectionId is; stays null until set.
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Transient
    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }
}
