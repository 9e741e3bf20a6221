/*
 * Form bean holding the username and password typed on the OAuth authorize page. It does no
 * checking itself.
 */
package com.selmevia.orion.editor.domain;

/** The sign-in form of the OAuth authorize page. */
public class Login {

    private String username;
    private String password;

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
