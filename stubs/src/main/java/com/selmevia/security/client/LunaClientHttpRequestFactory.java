// Stand-in for the maker's security library: the HTTP request factory of the apps' REST clients (JDK connections).
package com.selmevia.security.client;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class LunaClientHttpRequestFactory extends SimpleClientHttpRequestFactory {
}
