package com.selmevia.orion.editor.web.filter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Access control filter for routes that only trusted infrastructure may call. The caller is trusted
 * when the TCP peer address matches a configured address or CIDR range and the request was not
 * forwarded by an intermediary (X-Forwarded-For and similar headers indicate the socket peer may be
 * the proxy itself, not the original client).
 */
public class TrustedCallerFilter extends AccessControlFilter {

    private static final Logger logger = Logger.getLogger(TrustedCallerFilter.class);

    // Strict structural matchers. RemoteAddr can carry IPv6 scope IDs ("%eth0") or be the literal
    // "unknown", and InetAddress.getByName would perform a DNS lookup for any string that is not a
    // literal; this filter evaluates the raw TCP peer on every request and must never trigger
    // external name resolution.
    private static final Pattern ipv4Literal = Pattern.compile("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}");
    /**
     * Only checks the character set (hex digits, colons, dots). Excluding '%' rejects scope IDs;
     * any other malformed literal is left to getByName.
     */
    private static final Pattern ipv6Literal = Pattern.compile("[0-9a-fA-F:.]+");

    /**
     * Empty defaults: a filter with no configured allowlist denies every request.
     */
    private Set<InetAddress> trustedCallerIps = Collections.emptySet();
    private List<CidrRange> trustedCallerRanges = Collections.emptyList();
    private boolean rejectProxiedRequests = true;

    // Only used in log output, to tell filter instances apart.
    private String allowlistName = "trustedCallerIps";

    /**
     * Parses a comma-separated list of addresses or address/prefix entries and replaces the
     * previous configuration entirely. Invalid entries are logged and skipped while the rest are
     * kept; null or blank input yields an empty allowlist.
     */
    public void setTrustedCallerIps(String ips) {
        Set<InetAddress> parsed = new LinkedHashSet<InetAddress>();
        List<CidrRange> ranges = new ArrayList<CidrRange>();
        Set<String> normalized = new LinkedHashSet<String>();
        if (ips != null) {
            for (String entry : ips.split(",")) {
                String ip = entry.trim();
                if (ip.isEmpty()) {
                    continue;
                }
                int slash = ip.indexOf('/');
                String addressText = slash < 0 ? ip : ip.substring(0, slash);
                InetAddress address = parseIpLiteral(addressText);
                if (address == null) {
                    logger.warn("Ignoring invalid entry in " + allowlistName + ": " + sanitize(ip));
                    continue;
                }
                if (slash < 0) {
                    parsed.add(address);
                    normalized.add(address.getHostAddress());
                    continue;
                }
                String prefixText = ip.substring(slash + 1);
                int prefix;
                try {
                    // Reject anything but plain decimal digits (Integer.parseInt also accepts a sign).
                    if (!prefixText.matches("[0-9]+")) {
                        throw new NumberFormatException();
                    }
                    prefix = Integer.parseInt(prefixText);
                } catch (NumberFormatException e) {
                    logger.warn("Ignoring invalid entry in " + allowlistName + ": " + sanitize(ip));
                    continue;
                }
                // Prefix upper bound is 32 for IPv4 and 128 for IPv6. A prefix of 0 is accepted
                // and matches every address of that family.
                if (prefix > address.getAddress().length * 8) {
                    logger.warn("Ignoring invalid entry in " + allowlistName + ": " + sanitize(ip));
                    continue;
                }
                ranges.add(new CidrRange(address, prefix));
                normalized.add(address.getHostAddress() + "/" + prefix);
            }
        }
        // Stored as unmodifiable collections.
        trustedCallerIps = Collections.unmodifiableSet(parsed);
        trustedCallerRanges = Collections.unmodifiableList(ranges);
        // Logs the rejectProxiedRequests value as set at the time of this call.
        logger.info(allowlistName + " allowlist: " + normalized + "; reject proxied requests: " + rejectProxiedRequests);
        if (parsed.isEmpty() && ranges.isEmpty()) {
            logger.error(allowlistName + " is empty; all requests on its routes will be denied");
        }
    }

    public void setAllowlistName(String allowlistName) {
        this.allowlistName = allowlistName;
    }

    public void setRejectProxiedRequests(boolean rejectProxiedRequests) {
        this.rejectProxiedRequests = rejectProxiedRequests;
    }

    @Override
    public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        HttpServletRequest httpRequest = WebUtils.toHttp(request);

        // A proxied request is never trusted: the peer address below is whatever connected to this
        // server, which for a proxied request is the proxy, not the original caller.
        if (rejectProxiedRequests && isProxied(httpRequest)) {
            return false;
        }

        // A peer address with a scope ID or any non-literal form is denied rather than resolved.
        InetAddress remoteAddress = parseIpLiteral(request.getRemoteAddr());
        if (remoteAddress == null) {
            return false;
        }
        if (this.trustedCallerIps.contains(remoteAddress)) {
            return true;
        }
        for (CidrRange range : this.trustedCallerRanges) {
            if (range.matches(remoteAddress)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
        HttpServletRequest httpRequest = WebUtils.toHttp(request);
        // Repeats the isAccessAllowed check so the log states why the request was refused.
        String reason = rejectProxiedRequests && isProxied(httpRequest) ? "proxied" : "not-allowlisted";
        StringBuilder warning = new StringBuilder("Rejected untrusted caller request (").append(allowlistName)
                .append(") from ").append(sanitize(request.getRemoteAddr()))
                .append(" to ").append(sanitize(httpRequest.getRequestURI()))
                .append(": ").append(reason);
        appendHeader(warning, httpRequest, "X-Forwarded-For");
        appendHeader(warning, httpRequest, "Forwarded");
        appendHeader(warning, httpRequest, "X-Real-IP");
        appendHeader(warning, httpRequest, "Via");
        logger.warn(warning.toString());
        // Returning false after sending 403 stops the filter chain.
        WebUtils.toHttp(response).sendError(HttpServletResponse.SC_FORBIDDEN);
        return false;
    }

    private static void appendHeader(StringBuilder warning, HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        if (value != null) {
            warning.append(" ").append(name).append("=").append(sanitize(value));
        }
    }

    /**
     * Bounds a client-controlled string (header value, remote address, or URI) and strips control
     * characters so a forged probe cannot inject multi-line or out-of-proportion content into logs.
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sanitized = new StringBuilder();
        // Keeps at most 200 characters and replaces control characters, including CR and LF, with
        // '_'. For example, "a\r\nb" becomes "a__b".
        for (int i = 0; i < value.length() && i < 200; i++) {
            char character = value.charAt(i);
            sanitized.append(Character.isISOControl(character) ? '_' : character);
        }
        return sanitized.toString();
    }

    private boolean isProxied(HttpServletRequest request) {
        return request.getHeader("X-Forwarded-For") != null
                || request.getHeader("Forwarded") != null
                || request.getHeader("X-Real-IP") != null
                || request.getHeader("Via") != null;
    }

    private static final class CidrRange {
        private final byte[] address;
        private final int prefix;

        private CidrRange(InetAddress address, int prefix) {
            this.address = address.getAddress();
            this.prefix = prefix;
        }

        private boolean matches(InetAddress candidate) {
            byte[] other = candidate.getAddress();
            // getAddress returns 4 bytes for IPv4 and 16 for IPv6; IPv4 and IPv6 never match.
            if (this.address.length != other.length) {
                return false;
            }
            int fullBytes = this.prefix / 8;
            for (int i = 0; i < fullBytes; i++) {
                if (this.address[i] != other[i]) {
                    return false;
                }
            }
            int remainingBits = this.prefix % 8;
            // At full length (32 or 128) remainingBits is 0, so address[fullBytes] is never read
            // past the end of the array.
            if (remainingBits != 0) {
                // The & 0xff drops bits shifted above the byte. Sign-extended byte values are
                // cleared the same way by the mask on the next line.
                int mask = (0xff << (8 - remainingBits)) & 0xff;
                return (this.address[fullBytes] & mask) == (other[fullBytes] & mask);
            }
            return true;
        }
    }

    /**
     * Parses an unambiguous numeric IP literal (IPv4, or IPv6 without a scope ID) without any DNS
     * resolution, so a socket peer can never trigger a lookup. Returns null for anything else.
     */
    private static InetAddress parseIpLiteral(String ip) {
        if (ip == null) {
            return null;
        }
        if (ip.indexOf(':') >= 0) {
            if (!ipv6Literal.matcher(ip).matches()) {
                return null;
            }
            // An IPv6 literal may embed an IPv4 tail (::ffff:127.0.0.1); validate it numerically too so
            // it cannot fall through to InetAddress's hostname fallback, which resolves names over DNS.
            int lastColon = ip.lastIndexOf(':');
            if (ip.indexOf('.') >= 0 && !isIpv4Literal(ip.substring(lastColon + 1))) {
                return null;
            }
        } else if (!isIpv4Literal(ip)) {
            return null;
        }
        try {
            // For a string already confirmed to be a numeric literal, this parses without any lookup.
            return InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static boolean isIpv4Literal(String ip) {
        if (!ipv4Literal.matcher(ip).matches()) {
            return false;
        }
        // The regex limits octets to 1–3 digits with no leading zeros, so parseInt cannot
        // overflow. This loop rejects values 256–999.
        for (String octet : ip.split("\\.")) {
            if (Integer.parseInt(octet) > 255) {
                return false;
            }
        }
        return true;
    }
}
