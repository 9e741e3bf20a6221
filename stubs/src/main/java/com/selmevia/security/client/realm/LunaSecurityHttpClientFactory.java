// Stand-in for the maker's security library: holds the message converters of the sign-in service's REST clients.
package com.selmevia.security.client.realm;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;

public class LunaSecurityHttpClientFactory {

    private List<HttpMessageConverter<?>> messageConverters;

    public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = messageConverters;
    }
}
