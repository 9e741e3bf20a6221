/*
 * Stand-in for the maker's replacement of net.oauth.OAuthConsumer (oauth 20100527): the served class
 * plus the stored app's name, description, id, creation time and owner. The stubs jar carries the
 * served net.oauth classes without their own OAuthConsumer, so this is the one that compiles and runs.
 */
package net.oauth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OAuthConsumer implements Serializable {

    private static final long serialVersionUID = 1L;

    // Public fields as in the served class: its signature, message and client classes read them.
    public String callbackURL;
    /**
     * callbackURL, consumerKey and consumerSecret are plain mutable fields with setters in this
     * stub, unlike the public net.oauth.OAuthConsumer, where these fields and serviceProvider are
     * public final and set only by the constructor.
     */
    public String consumerKey;
    public String consumerSecret;
    public final OAuthServiceProvider serviceProvider;

    private final String consumerName;
    private final String description;
    private final Integer consumerId;
    private Long createdTimeStamp;
    private final Integer userId;
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public OAuthConsumer(String callbackURL, String consumerKey, String consumerSecret,
            OAuthServiceProvider serviceProvider) {
        this(callbackURL, null, consumerKey, consumerSecret, serviceProvider, null, null, null, null);
    }

    public OAuthConsumer(String callbackURL, String consumerName, String consumerKey, String consumerSecret,
            OAuthServiceProvider serviceProvider, Integer consumerId, String description, Long createdTimeStamp,
            Integer userId) {
        this.callbackURL = callbackURL;
        this.consumerName = consumerName;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.serviceProvider = serviceProvider;
        this.consumerId = consumerId;
        this.description = description;
        this.createdTimeStamp = createdTimeStamp;
        this.userId = userId;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getConsumerId() {
        return consumerId;
    }

    public Long getCreatedTimeStamp() {
        return createdTimeStamp;
    }

    public void setCreatedTimeStamp(Long createdTimeStamp) {
        this.createdTimeStamp = createdTimeStamp;
    }

    public Integer getUserId() {
        return userId;
    }
}
