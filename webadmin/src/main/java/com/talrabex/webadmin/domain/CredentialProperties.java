/*
 * Holds a credential's id and name with seven yes/no permissions for the credential page. The id
 * is given once to the constructor and has no setter; the name and flags are set afterwards
 * through their setters.
 */
package com.talrabex.webadmin.domain;

/**
 * The credential-wide permissions shown and edited on the credential page.
 */
public class CredentialProperties {

    /**
     * Fixed for the object's life: only the constructor writes it, so a different credential needs
     * a new instance.
     */
    private Integer credentialsId;
    /**
     * Null until setCredentialName is called, since the constructor takes only the id.
     */
    private String credentialName;
    /**
     * All seven flags start false, so a freshly built object grants nothing until its setters are
     * called.
     */
    private boolean collectionCreate;
    private boolean collectionDelete;
    private boolean templateCreate;
    private boolean templateDelete;
    private boolean templateEdit;
    private boolean publisherAccessAllowed;
    private boolean lunaAdministrator;

    public CredentialProperties(Integer credentialsId) {
        this.credentialsId = credentialsId;
    }

    public Integer getCredentialsId() {
        return credentialsId;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public boolean isCollectionCreate() {
        return collectionCreate;
    }

    public void setCollectionCreate(boolean collectionCreate) {
        this.collectionCreate = collectionCreate;
    }

    public boolean isCollectionDelete() {
        return collectionDelete;
    }

    public void setCollectionDelete(boolean collectionDelete) {
        this.collectionDelete = collectionDelete;
    }

    public boolean isTemplateCreate() {
        return templateCreate;
    }

    public void setTemplateCreate(boolean templateCreate) {
        this.templateCreate = templateCreate;
    }

    public boolean isTemplateDelete() {
        return templateDelete;
    }

    public void setTemplateDelete(boolean templateDelete) {
        this.templateDelete = templateDelete;
    }

    public boolean isTemplateEdit() {
        return templateEdit;
    }

    public void setTemplateEdit(boolean templateEdit) {
        this.templateEdit = templateEdit;
    }

    public boolean isPublisherAccessAllowed() {
        return publisherAccessAllowed;
    }

    public void setPublisherAccessAllowed(boolean publisherAccessAllowed) {
        this.publisherAccessAllowed = publisherAccessAllowed;
    }

    public boolean isLunaAdministrator() {
        return lunaAdministrator;
    }

    public void setLunaAdministrator(boolean lunaAdministrator) {
        this.lunaAdministrator = lunaAdministrator;
    }
}
