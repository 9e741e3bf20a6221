// Stand-in for the maker's security library: the request sent to the sign-in service (who signs in).
package com.selmevia.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lunaToken")
public class LunaToken {

    private String username;
    private String password;

    public LunaToken() {
    }

    public LunaToken(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
