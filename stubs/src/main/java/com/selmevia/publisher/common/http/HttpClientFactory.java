// Stand-in for the maker's publisher library: hands out a new webadmin HTTP client (each with its own session).
package com.selmevia.publisher.common.http;

import com.selmevia.insight.core.http.WebAdminHttpClient;

public class HttpClientFactory {

    public WebAdminHttpClient newInstance() {
        return new WebAdminHttpClient();
    }
}
