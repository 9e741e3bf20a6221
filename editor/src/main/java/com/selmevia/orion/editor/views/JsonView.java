/*
 * A Spring view that writes only the model entry "object" as the whole response body and ignores
 * every other entry.
 */
package com.selmevia.orion.editor.views;

import com.google.gson.Gson;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/** Renders the model's "object" as JSON (json-lib and org.json values as they print, others through Gson). */
public class JsonView extends AbstractView {

    public JsonView() {
        setContentType("application/json;charset=UTF-8");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Object value = model.get("object");
        // The content type is set before getWriter is called, so the writer encodes in UTF-8.
        response.setContentType(getContentType());
        // json-lib and org.json values print as their own JSON text rather than being reflected
        // over by Gson; a missing "object" reaches Gson as null and is written as "null".
        response.getWriter().write(value instanceof net.sf.json.JSON || value instanceof org.json.JSONObject
                || value instanceof org.json.JSONArray ? value.toString() : new Gson().toJson(value));
    }
}
