/*
 * Reads user data from webadmin with plain GET calls, passing the username as a query parameter
 * and returning the raw text reply or a Gson-mapped User. The base url is fixed once in the
 * constructor, and url() appends each endpoint path to it.
 */
package com.selmevia.orion.editor.domain.service;

import com.google.gson.Gson;
import com.selmevia.insight.core.domain.User;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/** Users as webadmin describes them (GET {webadmin.url}/getuser and /file/extensions/allowed). */
@Service
public class UserService {

    private final RestTemplate rest = new RestTemplate();
    private final String webadminUrl;

    public UserService(@Value("${webadmin.url}") String webadminUrl) {
        // A trailing "/" is removed so that adding "/getuser" gives a single slash rather than
        // "//getuser".
        this.webadminUrl = StringUtils.removeEnd(webadminUrl, "/");
    }

    /** The user of that name, or null when webadmin knows none. */
    public User getUser(String username) {
        String json = rest.getForObject(url("/getuser", username), String.class);
        // An empty or whitespace-only reply means no such user and gives null. Any other reply
        // must be JSON that Gson can map onto User.
        return StringUtils.isBlank(json) ? null : new Gson().fromJson(json, User.class);
    }

    /** The upload formats the user's credential allows, as webadmin lists them ("" for none). */
    public String getAllowedFileExtensions(String username) {
        // A null reply becomes "", so callers never get null.
        return StringUtils.defaultString(rest.getForObject(url("/file/extensions/allowed", username), String.class));
    }

    private java.net.URI url(String path, String username) {
        // fromHttpUrl rejects a base that is not an http or https url. encode() percent-encodes
        // the username, so spaces or "&" in a name cannot break the query.
        return UriComponentsBuilder.fromHttpUrl(webadminUrl + path).queryParam("username", username).encode().build()
                .toUri();
    }
}
