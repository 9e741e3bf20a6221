// Stand-in for the maker's security library: a username/password login that carries the client's IP address.
package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

    private static final long serialVersionUID = 1L;

    public IpAddressUsernamePasswordToken(String username, String password) {
        super(username, password);
    }

    public void setIpAddress(String ipAddress) {
        setHost(ipAddress);
    }
}
