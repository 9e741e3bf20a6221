/*
 * Holds one collection role as a JAXB-bindable bean: collection id, short role name, combined
 * name, resolution limits and a set of yes/no permission flags. The string constructor splits a
 * combined name at its first colon, and CredentialRole uses it to derive a collection id; the
 * no-argument constructor, which JAXB needs, leaves everything at its defaults. Role and
 * collection id must be non-blank when the bean is validated, which a parsed name without a colon
 * fails.
 */
package com.talrabex.webadmin.domain;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The settings of a collection role ("collectionId:role"), turned into role permissions and back by
 * WebAdminUtils; profiles.yml holds the preset ones. The AddEditCombined flags are the page's
 * single box for create and edit.
 */
@XmlRootElement(name = "roleProperties")
public class RoleProperties {

    /**
     * The part after the first colon; null when the string constructor finds no usable colon.
     */
    @NotBlank
    private String role;
    /**
     * The combined "collectionId:role" name; the string constructor stores it as given, even when
     * it cannot be split.
     */
    private String roleName;
    @NotBlank
    private String collectionId;
    private String collectionName;
    /** -1 is "none". */
    private int maxExportResolution = -1;
    /**
     * Unlike the export limit this starts at 0, so a new bean has viewable 0 and export -1.
     */
    private int maxViewableResolution;
    /**
     * Every flag starts false and neither constructor sets any, so a bean parsed from a name
     * grants nothing until the setters run; the AddEditCombined flags are independent booleans
     * here, and nothing in this class ties them to the separate create and edit flags.
     */
    private boolean defaultRole, editorEntityRead, editorEntityCreate, editorEntityEdit,
            editorEntityDelete, editorEntityCommit, editorEntityEnable, editorEntityExport,
            editorEntityAddEditCombined, editorMediaView, editorMediaCreate, editorMediaEdit,
            editorMediaDelete, editorMediaEnable, editorMediaCommit, editorMediaAddEditCombined,
            editorAuthorityRead, editorAuthorityCreate, editorAuthorityEdit, editorAuthorityDelete,
            editorAuthorityAddEditCombined, editorSourceRead, editorSourceCreate, editorSourceEdit,
            editorSourceDelete, editorSourceAddEditCombined, editorSourceExport, editorJp2kExport,
            editCollection, collectionLevelAnnotations;

    /**
     * Leaves role, collection id and both names null, both limits at their defaults and every flag
     * false.
     */
    public RoleProperties() {
    }

    /** Takes collection id and role from a "collectionId:role" name. */
    public RoleProperties(String roleName) {
        // Kept whole before parsing, so getRoleName returns the input even when the split fails; a
        // null name throws NullPointerException on the next line.
        this.roleName = roleName;
        // indexOf finds the first colon, so "c1:a:b" gives collection "c1" and role "a:b".
        int colon = roleName.indexOf(':');
        // colon > 0 skips both a missing colon (-1) and a leading one, so "alice" and ":x" leave
        // collection id and role null; "c1:" gives collection "c1" and an empty role.
        if (colon > 0) {
            collectionId = roleName.substring(0, colon);
            role = roleName.substring(colon + 1);
        }
    }

    public String getRole() { return role; }

    /**
     * Setters change only their own field: after setRole or setCollectionId, roleName still holds
     * the old combined name.
     */
    public void setRole(String role) { this.role = role; }

    public String getRoleName() { return roleName; }

    public void setRoleName(String roleName) { this.roleName = roleName; }

    /**
     * Null for a name without a usable colon, and CredentialRole.getCollectionId passes that null
     * on.
     */
    public String getCollectionId() { return collectionId; }

    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }

    /**
     * The string constructor never fills this, so it stays null until set.
     */
    public String getCollectionName() { return collectionName; }

    public void setCollectionName(String collectionName) { this.collectionName = collectionName; }

    public int getMaxExportResolution() { return maxExportResolution; }

    /**
     * Stored as an int, so CredentialCollectionMapServiceImpl copies -1 into the map's export
     * limit when none was set.
     */
    public void setMaxExportResolution(int maxExportResolution) { this.maxExportResolution = maxExportResolution; }

    public int getMaxViewableResolution() { return maxViewableResolution; }

    public void setMaxViewableResolution(int maxViewableResolution) { this.maxViewableResolution = maxViewableResolution; }

    public boolean isDefaultRole() { return defaultRole; }

    public void setDefaultRole(boolean defaultRole) { this.defaultRole = defaultRole; }

    public boolean isEditorEntityRead() { return editorEntityRead; }

    public void setEditorEntityRead(boolean editorEntityRead) { this.editorEntityRead = editorEntityRead; }

    public boolean isEditorEntityCreate() { return editorEntityCreate; }

    public void setEditorEntityCreate(boolean editorEntityCreate) { this.editorEntityCreate = editorEntityCreate; }

    public boolean isEditorEntityEdit() { return editorEntityEdit; }

    public void setEditorEntityEdit(boolean editorEntityEdit) { this.editorEntityEdit = editorEntityEdit; }

    public boolean isEditorEntityDelete() { return editorEntityDelete; }

    public void setEditorEntityDelete(boolean editorEntityDelete) { this.editorEntityDelete = editorEntityDelete; }

    public boolean isEditorEntityCommit() { return editorEntityCommit; }

    public void setEditorEntityCommit(boolean editorEntityCommit) { this.editorEntityCommit = editorEntityCommit; }

    public boolean isEditorEntityEnable() { return editorEntityEnable; }

    public void setEditorEntityEnable(boolean editorEntityEnable) { this.editorEntityEnable = editorEntityEnable; }

    public boolean isEditorEntityExport() { return editorEntityExport; }

    public void setEditorEntityExport(boolean editorEntityExport) { this.editorEntityExport = editorEntityExport; }

    public boolean isEditorEntityAddEditCombined() { return editorEntityAddEditCombined; }

    public void setEditorEntityAddEditCombined(boolean editorEntityAddEditCombined) { this.editorEntityAddEditCombined = editorEntityAddEditCombined; }

    public boolean isEditorMediaView() { return editorMediaView; }

    public void setEditorMediaView(boolean editorMediaView) { this.editorMediaView = editorMediaView; }

    public boolean isEditorMediaCreate() { return editorMediaCreate; }

    public void setEditorMediaCreate(boolean editorMediaCreate) { this.editorMediaCreate = editorMediaCreate; }

    public boolean isEditorMediaEdit() { return editorMediaEdit; }

    public void setEditorMediaEdit(boolean editorMediaEdit) { this.editorMediaEdit = editorMediaEdit; }

    public boolean isEditorMediaDelete() { return editorMediaDelete; }

    public void setEditorMediaDelete(boolean editorMediaDelete) { this.editorMediaDelete = editorMediaDelete; }

    public boolean isEditorMediaEnable() { return editorMediaEnable; }

    public void setEditorMediaEnable(boolean editorMediaEnable) { this.editorMediaEnable = editorMediaEnable; }

    public boolean isEditorMediaCommit() { return editorMediaCommit; }

    public void setEditorMediaCommit(boolean editorMediaCommit) { this.editorMediaCommit = editorMediaCommit; }

    public boolean isEditorMediaAddEditCombined() { return editorMediaAddEditCombined; }

    public void setEditorMediaAddEditCombined(boolean editorMediaAddEditCombined) { this.editorMediaAddEditCombined = editorMediaAddEditCombined; }

    public boolean isEditorAuthorityRead() { return editorAuthorityRead; }

    public void setEditorAuthorityRead(boolean editorAuthorityRead) { this.editorAuthorityRead = editorAuthorityRead; }

    public boolean isEditorAuthorityCreate() { return editorAuthorityCreate; }

    public void setEditorAuthorityCreate(boolean editorAuthorityCreate) { this.editorAuthorityCreate = editorAuthorityCreate; }

    public boolean isEditorAuthorityEdit() { return editorAuthorityEdit; }

    public void setEditorAuthorityEdit(boolean editorAuthorityEdit) { this.editorAuthorityEdit = editorAuthorityEdit; }

    public boolean isEditorAuthorityDelete() { return editorAuthorityDelete; }

    public void setEditorAuthorityDelete(boolean editorAuthorityDelete) { this.editorAuthorityDelete = editorAuthorityDelete; }

    public boolean isEditorAuthorityAddEditCombined() { return editorAuthorityAddEditCombined; }

    public void setEditorAuthorityAddEditCombined(boolean editorAuthorityAddEditCombined) { this.editorAuthorityAddEditCombined = editorAuthorityAddEditCombined; }

    public boolean isEditorSourceRead() { return editorSourceRead; }

    public void setEditorSourceRead(boolean editorSourceRead) { this.editorSourceRead = editorSourceRead; }

    public boolean isEditorSourceCreate() { return editorSourceCreate; }

    public void setEditorSourceCreate(boolean editorSourceCreate) { this.editorSourceCreate = editorSourceCreate; }

    public boolean isEditorSourceEdit() { return editorSourceEdit; }

    public void setEditorSourceEdit(boolean editorSourceEdit) { this.editorSourceEdit = editorSourceEdit; }

    public boolean isEditorSourceDelete() { return editorSourceDelete; }

    public void setEditorSourceDelete(boolean editorSourceDelete) { this.editorSourceDelete = editorSourceDelete; }

    public boolean isEditorSourceAddEditCombined() { return editorSourceAddEditCombined; }

    public void setEditorSourceAddEditCombined(boolean editorSourceAddEditCombined) { this.editorSourceAddEditCombined = editorSourceAddEditCombined; }

    public boolean isEditorSourceExport() { return editorSourceExport; }

    public void setEditorSourceExport(boolean editorSourceExport) { this.editorSourceExport = editorSourceExport; }

    public boolean isEditorJp2kExport() { return editorJp2kExport; }

    public void setEditorJp2kExport(boolean editorJp2kExport) { this.editorJp2kExport = editorJp2kExport; }

    public boolean isEditCollection() { return editCollection; }

    public void setEditCollection(boolean editCollection) { this.editCollection = editCollection; }

    public boolean isCollectionLevelAnnotations() { return collectionLevelAnnotations; }

    public void setCollectionLevelAnnotations(boolean collectionLevelAnnotations) { this.collectionLevelAnnotations = collectionLevelAnnotations; }
}
