/*
 * Answers the signin view for both GET and POST on /login. With the editor's view resolver, that
 * name maps to /WEB-INF/views/signin.jsp.
 */
package com.selmevia.orion.editor.controllers;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The page at SecurityConfig's login URL (/e/login). Shiro's authc filter signs in the form's POST
 * and redirects; a failed POST comes through here with the shiroLoginFailure attribute set.
 */
@Controller
public class SignInController {

    @RequestMapping(value = "/login", method = {RequestMethod.GET, RequestMethod.POST})
    public String signIn() {
        return "signin";
    }
}
