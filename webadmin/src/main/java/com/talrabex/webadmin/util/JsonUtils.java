/*
 * A stateless helper that gives a User as JSON through org.json's bean reflection.
 */
package com.talrabex.webadmin.util;

import com.talrabex.webadmin.domain.User;

import org.json.JSONObject;

public class JsonUtils {

    /** The user's bean properties as a JSON object. */
    public static JSONObject constructJsonObject(User user) {
        return new JSONObject(user);
    }
}
