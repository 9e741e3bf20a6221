/*
 * Maps a standard by its id alone; with no generated value, the caller sets standardId before the
 * row is saved.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A metadata standard whose fields are MediaStandardField rows (joined on standardid).
 */
@Entity
@Table(name = "MEDIAFIELDSTANDARDS")
public class MediaFieldStandard {

    private Integer standardId;

    @Id
    public Integer getStandardId() {
        return standardId;
    }

    public void setStandardId(Integer standardId) {
        this.standardId = standardId;
    }
}
