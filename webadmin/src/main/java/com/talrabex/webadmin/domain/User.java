/*
 * Holds one web admin user as a JPA entity on the USERS table and as a JAXB "user" element, with
 * the getters as the mapped properties. Bean Validation limits the username, names and email.
 * Several getters are transient, so ids, credentialDisplayName, the derived display type and the
 * super-admin flag travel with the object but are not stored. The super-admin flag is kept as an
 * Integer column and is read and written as a boolean through isSuperAdmin and setSuperAdmin.
 */
package com.talrabex.webadmin.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.hibernate.validator.constraints.Email;
import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Entity
@Table(name = "USERS")
@XmlRootElement( name = "user" )
@XmlType( name = "webadmin_user" )
public class User {

    private Integer id;
    private Integer[] ids;
    private Integer credentialsId;
    /**
     * A username must be 1 to 25 characters and not blank, so a whitespace-only name fails. First
     * and last names below may be empty but no longer than 25 characters.
     */
    @Length(min = 1, max = 25)
    @NotBlank
    private String username;
    protected String password;
    @Length(min = 0, max = 25)
    private String firstName;
    @Length(min = 0, max = 25)
    private String lastName;
    @Email
    private String email;
    private Integer defaultPageSize;
    private Integer defaultThumbnailSize;
    private Integer defaultGroupId;
    private Integer defaultPresentationId;
    private Boolean minimalClientSide;
    private Boolean enabled;
    private Boolean domainAuthenticationRequired;
    private String displayHelpfulTips;
    private String authenticatorType;
    private String credentialDisplayName;
    /**
     * Stored in the integer superAdmin column. Only the value 1 means super admin.
     */
    private Integer superAdminInt;

    @Column(name = "superAdmin")
    public Integer getSuperAdminInt() {
        return superAdminInt;
    }

    public void setSuperAdmin(Boolean superAdmin) {
        // Null and false both store 0 and true stores 1, so this setter never leaves the flag
        // null.
        this.superAdminInt = superAdmin != null && superAdmin ? 1 : 0;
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Keeps the password out of JAXB output, though it is still a persisted property.
     */
    @XmlTransient
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getDefaultPageSize() {
        return defaultPageSize;
    }

    public void setDefaultPageSize(Integer defaultPageSize) {
        this.defaultPageSize = defaultPageSize;
    }

    public Integer getDefaultThumbnailSize() {
        return defaultThumbnailSize;
    }

    public void setDefaultThumbnailSize(Integer defaultThumbnailSize) {
        this.defaultThumbnailSize = defaultThumbnailSize;
    }

    public Integer getDefaultGroupId() {
        return defaultGroupId;
    }

    public void setDefaultGroupId(Integer defaultGroupId) {
        this.defaultGroupId = defaultGroupId;
    }

    public Integer getDefaultPresentationId() {
        return defaultPresentationId;
    }

    public void setDefaultPresentationId(Integer defaultPresentationId) {
        this.defaultPresentationId = defaultPresentationId;
    }

    public Boolean getMinimalClientSide() {
        return minimalClientSide;
    }

    public void setMinimalClientSide(Boolean minimalClientSide) {
        this.minimalClientSide = minimalClientSide;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getDomainAuthenticationRequired() {
        return domainAuthenticationRequired;
    }

    public void setDomainAuthenticationRequired(Boolean domainAuthenticationRequired) {
        this.domainAuthenticationRequired = domainAuthenticationRequired;
    }

    public String getDisplayHelpfulTips() {
        return displayHelpfulTips;
    }

    public void setDisplayHelpfulTips(String displayHelpfulTips) {
        this.displayHelpfulTips = displayHelpfulTips;
    }

    public String getAuthenticatorType() {
        return authenticatorType;
    }

    public void setAuthenticatorType(String authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    /**
     * Transient, so the array is neither loaded nor stored with the row.
     */
    @Transient
    @Column(updatable = false)
    public Integer[] getIds() {
        return ids;
    }

    public void setIds(Integer[] ids) {
        this.ids = ids;
    }

    @Transient
    @Column(updatable = false)
    public String getCredentialDisplayName() {
        return credentialDisplayName;
    }

    public void setCredentialDisplayName(String credentialDisplayName) {
        this.credentialDisplayName = credentialDisplayName;
    }

    @Transient
    public boolean isSuperAdmin() {
        // A stored null or any value other than exactly 1, such as 2, reads as false.
        return superAdminInt != null && superAdminInt == 1;
    }

    @Override
    public String toString() {
        return "User[" + this.getId() + "]: " + this.getUsername();
    }

    @Transient
    public String getDisplayAuthType() {
        // Trims a value that starts with "class" to the text after its last dot, so "class
        // a.b.LdapAuth" becomes "LdapAuth". With no dot, lastIndexOf gives -1 and substring(0)
        // returns the whole string. Other values, and null, come back unchanged.
        if (authenticatorType != null && authenticatorType.startsWith("class")) {
            return authenticatorType.substring(authenticatorType.lastIndexOf('.') + 1);
        } else {
            return authenticatorType;
        }
    }

    /**
     * Discards its argument, so the display type always comes from authenticatorType.
     */
    public void setDisplayAuthType(String type) {

    }

    /**
     * Stores the raw value without checking it, so values other than 0 and 1 can be set, and
     * isSuperAdmin reads them as false.
     */
    public void setSuperAdminInt(Integer superAdminInt) {
        this.superAdminInt = superAdminInt;
    }
}
