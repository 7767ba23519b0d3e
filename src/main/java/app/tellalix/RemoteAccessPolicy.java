/*
 * Checks a user-entered gateway address and returns it as a normalized HTTPS URL string. origin
 * runs the same checks first, so any address httpsUrl rejects also throws there.
 */
package app.tellalix;

import java.net.URI;

final class RemoteAccessPolicy {
    static String httpsUrl(String value) throws Exception {
        // Length is checked before trimming, so surrounding whitespace counts toward the 8192
        // limit.
        if (value == null || value.length() > 8192) {
            throw new Exception("Enter an HTTPS address for your remote-access gateway.");
        }
        String url = value.trim();
        // After trimming, any control character, space or DEL left inside the address fails, as
        // does a backslash.
        if (url.matches(".*[\\x00-\\x20\\x7f].*") || url.contains("\\")) {
            throw new Exception("The gateway address contains invalid characters.");
        }
        final URI parsed;
        try {
            parsed = new URI(url);
        } catch (Exception exception) {
            throw new Exception("Enter a valid HTTPS gateway address.");
        }
        // getPort returns -1 when no port is given, which passes, while an explicit port of 0 or
        // above 65535 fails.
        if (!"https".equalsIgnoreCase(parsed.getScheme()) || parsed.getHost() == null ||
                parsed.getRawUserInfo() != null || parsed.getPort() == 0 || parsed.getPort() > 65535) {
            throw new Exception("Use https:// with a valid hostname and no username or password in the address.");
        }
        // Non-ASCII characters come back percent-encoded.
        return parsed.toASCIIString();
    }

    static String origin(String gatewayUrl) throws Exception {
        URI parsed = new URI(httpsUrl(gatewayUrl));
        // A URL with port 8443 keeps ":8443" in the origin. Port 443 or no port leaves just the
        // host, lowercased as the WebView reports it.
        return "https://" + parsed.getHost().toLowerCase(java.util.Locale.ROOT) +
                (parsed.getPort() > 0 && parsed.getPort() != 443 ? ":" + parsed.getPort() : "");
    }
}
