// Stand-in for the maker's insight core library: HTTP client of the webadmin web services, keeping the session of its login.
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebAdminHttpClient {

    private static final ContentType TEXT = ContentType.create("text/plain", StandardCharsets.UTF_8);

    private final Log logger = LogFactory.getLog(getClass());

    /** Redirects are not followed: a signed-in login answers with one. The cookie store keeps the session. */
    private final CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
            .disableRedirectHandling().build();

    /** Posts the login form; true when webadmin signs the user in (it then redirects). */
    public boolean login(String loginUrl, String username, String password) {
        HttpPost post = new HttpPost(loginUrl);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", username),
                new BasicNameValuePair("password", password)), StandardCharsets.UTF_8));
        int status = send(post, null);
        return status >= 300 && status < 400;
    }

    /** Multipart POST of username and the collection as XML; true when the permissions were created (201). */
    public boolean postForPermissionSetup(String url, MediaCollection mediaCollection, String username) {
        StringWriter xml = new StringWriter();
        try {
            JAXBContext.newInstance(mediaCollection.getClass()).createMarshaller().marshal(mediaCollection, xml);
        } catch (JAXBException e) {
            logger.error("Cannot write the media collection as XML", e);
            return false;
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addTextBody("username", username, TEXT)
                .addTextBody("mediaCollection", xml.toString(), TEXT).build());
        return send(post, null) == 201;
    }

    public boolean purgePermissions(String url, MediaCollection mediaCollection) {
        return send(new HttpDelete(url + "/" + mediaCollection.getId()), null) / 100 == 2;
    }

    public boolean purgeCategoryCollection(String url, MediaCollection mediaCollection) {
        return purgePermissions(url, mediaCollection);
    }

    /** GET url?prefix=...; the answer's body, or null when the call fails. */
    public String findUsers(String url, String prefix) {
        String[] body = new String[1];
        int status = send(new HttpGet(url + "?prefix=" + URLEncoder.encode(prefix == null ? "" : prefix,
                StandardCharsets.UTF_8)), body);
        return status == 200 ? body[0] : null;
    }

    /** Sends the request; returns the status (-1 when it cannot be sent) and puts the body in body[0] if asked. */
    private int send(HttpUriRequest request, String[] body) {
        try {
            HttpResponse response = client.execute(request);
            String text = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (body != null) {
                body[0] = text;
            }
            int status = response.getStatusLine().getStatusCode();
            logger.debug(request.getMethod() + " " + request.getURI() + " -> " + status);
            return status;
        } catch (IOException e) {
            logger.error(request.getMethod() + " " + request.getURI() + " failed", e);
            return -1;
        }
    }
}
