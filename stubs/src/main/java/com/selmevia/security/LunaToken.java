// Stand-in for the maker's security library: the request sent to the sign-in service (who, and from where).
package com.selmevia.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "lunaToken")
public class LunaToken {

    private String username;
    private String password;
    private String ipAddress;

    public LunaToken() {
    }

    public LunaToken(String username, String password, String ipAddress) {
        this.username = username;
        this.password = password;
        this.ipAddress = ipAddress;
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

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
