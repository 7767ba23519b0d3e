/*
 * Checks HttpTransport's rules for hosts, API bases, routes and request specs, and then a real
 * exchange with a local HTTP server. Host URLs must be HTTPS unless they point at loopback, and
 * are lower-cased with the default port dropped. Routes are limited to allowed paths for host and
 * API mode. The exchange test shows that the key is sent as a bearer token, that it is redacted
 * from error text, and that a redirect is reported instead of followed. failure and fails come
 * from JobJournalTest.
 */
package app.tellalix;

import static app.tellalix.JobJournalTest.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    /**
     * The second argument is a private SSH authority, left null here; the body is null, streaming
     * is off and host marks a host request rather than an API request.
     */
    static HttpTransport.Spec spec(String base, String method, String path, boolean host, String protocol) throws Exception {
        return new HttpTransport.Spec(base, null, "key-1", method, path, null, false, host, false, protocol);
    }

    @Test public void hostApiBaseRouteAndSpecRules() throws Exception {
        // Plain HTTP is accepted for the loopback address, and the trailing slash is removed.
        assertEquals("http://127.0.0.1:8080", HttpTransport.validateHost("http://127.0.0.1:8080/"));
        assertEquals("https://desk.example.com", HttpTransport.validateHost("https://Desk.Example.com:443"));
        // Rejected: plain HTTP to a non-loopback host, user info, and any path.
        for (String bad : new String[] {"http://desk.example.com", "https://u@desk.example.com", "https://desk.example.com/x"})
            assertTrue(bad, failure(() -> HttpTransport.validateHost(bad)).startsWith("Use an HTTPS host URL"));
        assertEquals("Invalid host port.", failure(() -> HttpTransport.validateHost("https://desk.example.com:0")));
        // Surrounding spaces, upper case in the host, port 443 and the trailing slash are removed,
        // and the path /v1 is kept.
        assertEquals("https://api.example.com/v1", HttpTransport.validateApiBase(" https://API.example.com:443/v1/ "));
        for (String bad : new String[] {"https://api.example.com/a/../b", "https://api.example.com/a//b"})
            assertTrue(bad, failure(() -> HttpTransport.validateApiBase(bad)).startsWith("Use an HTTPS API base URL"));

        // The second argument selects host mode. The third allows the download route, but the next
        // line shows that it does not open any other /api path.
        assertEquals("/api/browse?path=%2F", HttpTransport.route("/api/browse?path=%2F", true, false).toString());
        assertNotNull(HttpTransport.route("/api/browse/download", true, true));
        fails("This host route is not allowed.", () -> HttpTransport.route("/status", true, false), () -> HttpTransport.route("/api/other", true, true));
        // API routes may not carry a query, and a route allowed for one protocol can be refused
        // under another.
        fails("This API route is not allowed.", () -> HttpTransport.route("/responses?stream=1", false, false),
                () -> HttpTransport.route("/responses", false, false, "anthropic"));
        // Dot segments, protocol-relative paths and absolute URLs fail before any allow-list
        // check.
        for (String bad : new String[] {"/api/../x", "//evil/api/x", "https://evil/api/x"})
            assertEquals(bad, "Invalid request path.", failure(() -> HttpTransport.route(bad, true, false)));

        String api = "https://api.example.com/v1";
        assertEquals("Only GET and POST requests are supported.", failure(() -> spec(api, "PUT", "/responses", false, "responses")));
        assertEquals("Claude supports GET models and POST messages.", failure(() -> spec(api, "GET", "/messages", false, "anthropic")));
        assertEquals("Add your Linux host URL in Settings.", failure(() -> spec("", "GET", "/api/x", true, null)));
        // Port 65536 is one past the largest TCP port.
        assertEquals("Invalid private SSH authority.", failure(() ->
                new HttpTransport.Spec("http://127.0.0.1:4000", "127.0.0.1:65536", "k", "GET", "/api/x", null, false, true, false)));
    }

    @Test public void exchangeRedactsTheKeyAndBlocksRedirects() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean bearer = "Bearer key-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            // Status depends on the path first, then on the bearer header: the right key gives 200
            // and anything else 403.
            int status = path.equals("/api/error") ? 400 : path.equals("/api/moved") ? 302 : bearer ? 200 : 403;
            byte[] body = (status == 400 ? "{\"error\":{\"message\":\"bad key-1 here\"}}" : "{\"path\":\"" + path + "\"}").getBytes();
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The method is given in lower case, and the request reaches 200 only if the key went
            // out as "Bearer key-1".
            assertEquals("/api/ok", ((JSONObject) new HttpTransport(spec(base, "get", "/api/ok", true, null), null).execute()).getString("path"));
            // The message is taken from error.message in the body, and the key inside it is
            // replaced with [redacted].
            assertEquals("HTTP 400: bad [redacted] here", failure(() -> new HttpTransport(spec(base, "GET", "/api/error", true, null), null).execute()));
            assertEquals("HTTP 302: Redirects are blocked. Set the final HTTPS host address in Settings.",
                    failure(() -> new HttpTransport(spec(base, "GET", "/api/moved", true, null), null).execute()));
        } finally {
            server.stop(0);
        }
    }
}
