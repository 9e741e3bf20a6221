/*
 * Persists a media group in MEDIAGROUPS with its owner's user id and a display name; the owner's
 * username travels along but is not stored.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotBlank;

import org.hibernate.validator.constraints.Length;

/**
 * A media group owned by one user.
 */
@Entity
@Table(name = "MEDIAGROUPS")
public class MediaGroup {

    private Integer id;
    private Integer userId;
    /**
     * Rejects an empty or whitespace-only name and one over 255 characters, but only where the
     * object goes through Bean Validation.
     */
    @NotBlank
    @Length(max = 255)
    private String displayName;
    private String username;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The owner's username, filled for the page from the users table. */
    @Transient
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
