/*
 * Stores one named field of a media standard, with its display order, as an entity on the
 * MEDIASTANDARDFIELDS table whose id the database assigns on insert. The owning standard appears
 * twice: as the plain standardId number and as the MediaFieldStandard object loaded through the
 * same column.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "MEDIASTANDARDFIELDS")
public class MediaStandardField {

    private Integer standardFieldId;
    private String standardFieldName;
    private Integer standardFieldDisplayOrder;
    /**
     * standardId is mapped separately from the relation below that uses the standardid join
     * column; standardId writes the column and the relation only reads it.
     */
    private Integer standardId;
    private MediaFieldStandard mediaFieldStandard;
    

    /**
     * IDENTITY leaves the id null until the row is inserted, so a new field has no id before it is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getStandardFieldId() {
        return standardFieldId;
    }

    public void setStandardFieldId(Integer standardFieldId) {
        this.standardFieldId = standardFieldId;
    }

    /**
     * Because this join column is neither inserted nor updated, calling setMediaFieldStandard
     * alone does not change which standard is stored. Set standardId for that.
     */
    @ManyToOne
    @JoinColumn(name = "standardid", insertable = false, updatable = false)
    public MediaFieldStandard getMediaFieldStandard() {
        return mediaFieldStandard;
    }

    public void setMediaFieldStandard(MediaFieldStandard mediaFieldStandard) {
        this.mediaFieldStandard = mediaFieldStandard;
    }

   

    public String getStandardFieldName() {
        return standardFieldName;
    }

    public void setStandardFieldName(String standardFieldName) {
        this.standardFieldName = standardFieldName;
    }

    public Integer getStandardFieldDisplayOrder() {
        return standardFieldDisplayOrder;
    }

    public void setStandardFieldDisplayOrder(Integer standardFieldDisplayOrder) {
        this.standardFieldDisplayOrder = standardFieldDisplayOrder;
    }

    public Integer getStandardId() {
        return standardId;
    }

    public void setStandardId(Integer standardId) {
        this.standardId = standardId;
    }
    
    
    
}
