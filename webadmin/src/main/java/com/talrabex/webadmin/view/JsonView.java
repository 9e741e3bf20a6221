/*
 * Builds a ModelAndView whose view is a lambda that writes a fixed JSON text. The view sets only
 * the content type and the body.
 */
package com.talrabex.webadmin.view;

import com.google.gson.Gson;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/** Answers a handler's value as the JSON body, keeping the status the handler set. */
public class JsonView {

    public static ModelAndView Render(Object value, HttpServletRequest request, HttpServletResponse response) {
        // Serialized now, not at render time, so later changes to value are not seen. For example,
        // the string "/webadmin/mediagroups" is written as that text in quotes.
        String json = new Gson().toJson(value);
        return new ModelAndView((model, req, resp) -> {
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(json);
        });
    }
}
