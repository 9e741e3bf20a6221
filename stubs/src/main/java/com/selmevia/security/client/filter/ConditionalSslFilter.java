// Stand-in for the maker's security library: the login page's SSL filter. These machines serve no SSL, so it lets every request through.
package com.selmevia.security.client.filter;

import org.apache.shiro.web.servlet.AdviceFilter;

public class ConditionalSslFilter extends AdviceFilter {
}
