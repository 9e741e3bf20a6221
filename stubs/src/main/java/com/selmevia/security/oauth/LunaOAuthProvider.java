/*
 * Stand-in for the maker's OAuth 1.0 provider library (com.selmevia.security.oauth): keeps the
 * registered consumers and the request/access tokens in memory, validates with net.oauth's
 * SimpleOAuthValidator and answers problems the way net.oauth's OAuthServlet does.
 */
package com.selmevia.security.oauth;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthValidator;
import net.oauth.SimpleOAuthValidator;
import net.oauth.server.OAuthServlet;

public class LunaOAuthProvider {

    public static final OAuthValidator VALIDATOR = new SimpleOAuthValidator();

    private static final Map<String, OAuthConsumer> CONSUMERS = new ConcurrentHashMap<String, OAuthConsumer>();
    // request and access tokens -> the accessor holding them
    private static final Map<String, OAuthAccessor> TOKENS = new ConcurrentHashMap<String, OAuthAccessor>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static OAuthAccessor getAccessor(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
        String token = requestMessage.getToken();
        OAuthAccessor accessor = token == null ? null : TOKENS.get(token);
        if (accessor == null) {
            throw new OAuthProblemException(OAuth.Problems.TOKEN_REJECTED);
        }
        return accessor;
    }

    public OAuthConsumer getConsumer(OAuthMessage requestMessage) throws IOException, OAuthProblemException {
        String key = requestMessage.getConsumerKey();
        OAuthConsumer consumer = key == null ? null : CONSUMERS.get(key);
        if (consumer == null) {
            throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
        }
        return consumer;
    }

    /** Registers consumers from maps of consumerKey, consumerSecret, consumerName, description,
     *  callbackUrl and the optional consumerId, createdTimeStamp, userId. */
    public void loadConsumers(List<Map<String, String>> consumers) throws IOException {
        for (Map<String, String> c : consumers) {
            addConsumer(new OAuthConsumer(c.get("callbackUrl"), c.get("consumerName"), c.get("consumerKey"),
                    c.get("consumerSecret"), null, toInteger(c.get("consumerId")), c.get("description"),
                    c.get("createdTimeStamp") == null ? null : Long.valueOf(c.get("createdTimeStamp")),
                    toInteger(c.get("userId"))));
        }
    }

    public void addConsumer(OAuthConsumer consumer) {
        consumer.setProperty("description", consumer.getDescription());
        CONSUMERS.put(consumer.getConsumerKey(), consumer);
    }

    public void markAsAuthorized(OAuthAccessor accessor, String userId, List<String> collections) {
        accessor.setProperty("user", userId);
        accessor.setProperty("collections", collections);
        accessor.setProperty("authorized", Boolean.TRUE);
    }

    public void generateRequestToken(OAuthAccessor accessor) {
        accessor.requestToken = newToken();
        accessor.tokenSecret = newToken();
        accessor.accessToken = null;
        TOKENS.put(accessor.requestToken, accessor);
    }

    /** Replaces the accessor's request token by a new access token and secret. */
    public void generateAccessToken(OAuthAccessor accessor) {
        if (accessor.requestToken != null) {
            TOKENS.remove(accessor.requestToken);
        }
        accessor.requestToken = null;
        accessor.accessToken = newToken();
        accessor.tokenSecret = newToken();
        TOKENS.put(accessor.accessToken, accessor);
    }

    public void handleException(Exception e, HttpServletRequest request, HttpServletResponse response,
            boolean sendBody) throws IOException, ServletException {
        OAuthServlet.handleException(response, e, request.getScheme() + "://" + request.getServerName(), sendBody);
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
