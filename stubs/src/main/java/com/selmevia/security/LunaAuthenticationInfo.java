// Stand-in for the maker's security library: the sign-in service's answer for an accepted login.
package com.selmevia.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lunaAuthenticationInfo")
public class LunaAuthenticationInfo {

    private String username;
    private Integer credentialsId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getCredentialsId() {
        return credentialsId;
    }

    public void setCredentialsId(Integer credentialsId) {
        this.credentialsId = credentialsId;
    }
}
