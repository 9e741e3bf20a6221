/*
 * Stores one permission string per row, with role name and permission together as the composite
 * key. equals and hashCode use only that key, so saving the same pair again with a different
 * defaultRole through saveOrUpdate changes that row's flag rather than adding a row.
 */
package com.talrabex.webadmin.domain;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One permission string of a role (see WebAdminUtils for the format); keyed by role name and
 * permission.
 */
@Entity
@Table(name = "RolePermission")
public class RolePermission implements Serializable {

    private static final long serialVersionUID = 1L;
    private String roleName;
    private String permission;
    private boolean defaultRole;

    /**
     * Hibernate builds loaded rows through this no-argument constructor.
     */
    public RolePermission() {
    }

    public RolePermission(String roleName, String permission, boolean defaultRole) {
        this.roleName = roleName;
        this.permission = permission;
        this.defaultRole = defaultRole;
    }

    @Id
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Id
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean isDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(boolean defaultRole) {
        this.defaultRole = defaultRole;
    }

    @Override
    public boolean equals(Object o) {
        // E.g. ("c1:editor", p, true) equals ("c1:editor", p, false).
        return o instanceof RolePermission && Objects.equals(roleName, ((RolePermission) o).roleName)
                && Objects.equals(permission, ((RolePermission) o).permission);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleName, permission);
    }
}
