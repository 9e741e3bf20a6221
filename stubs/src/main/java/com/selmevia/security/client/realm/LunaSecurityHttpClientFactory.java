// Stand-in for the maker's security library: makes REST clients for the sign-in service with the given message converters.
package com.selmevia.security.client.realm;

import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class LunaSecurityHttpClientFactory {

    private List<HttpMessageConverter<?>> messageConverters;

    public void setMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
        this.messageConverters = messageConverters;
    }

    public RestTemplate newRestTemplate() {
        return messageConverters == null ? new RestTemplate() : new RestTemplate(messageConverters);
    }
}
