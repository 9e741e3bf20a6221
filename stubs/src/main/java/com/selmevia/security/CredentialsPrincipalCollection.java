// Stand-in for the maker's security library: the principals of a signed-in user, with its username and credential id.
package com.selmevia.security;

import org.apache.shiro.subject.SimplePrincipalCollection;

public class CredentialsPrincipalCollection extends SimplePrincipalCollection {

    private static final long serialVersionUID = 1L;

    private final String username;
    private final Integer credentialsId;

    /** The principal is added under a realm's name by the realm that signs the user in. */
    public CredentialsPrincipalCollection(Object principal, String username, Integer credentialsId) {
        this.username = username != null ? username : String.valueOf(principal);
        this.credentialsId = credentialsId;
    }

    public String getUsername() {
        return username;
    }

    public Integer getCredentialsId() {
        return credentialsId;
    }
}
