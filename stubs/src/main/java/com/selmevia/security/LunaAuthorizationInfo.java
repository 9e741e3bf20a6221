// Stand-in for the maker's security library: the sign-in service's answer naming a user's roles and permissions.
package com.selmevia.security;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lunaAuthorizationInfo")
public class LunaAuthorizationInfo {

    private List<String> roles = new ArrayList<String>();
    private List<String> permissions = new ArrayList<String>();

    @XmlElementWrapper(name = "roles")
    @XmlElement(name = "role")
    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    @XmlElementWrapper(name = "permissions")
    @XmlElement(name = "permission")
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
