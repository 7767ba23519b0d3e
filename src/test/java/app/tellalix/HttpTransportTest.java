package app.tellalix;

import static app.tellalix.JobJournalTest.failure;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTransportTest {
    static HttpTransport.Spec spec(String base, String method, String path, boolean host, boolean download, String protocol) throws Exception {
        return new HttpTransport.Spec(base, null, "key-1", method, path, null, false, host, download, protocol);
    }

    @Test public void hostApiBaseRouteAndSpecRules() throws Exception {
        assertEquals("http://127.0.0.1:8080", HttpTransport.validateHost("http://127.0.0.1:8080/"));
        assertEquals("https://desk.example.com", HttpTransport.validateHost("https://Desk.Example.com:443"));
        String host = "Use an HTTPS host URL, such as https://desktop.example.com. Localhost HTTP is allowed for development.";
        for (String bad : new String[] {"http://desk.example.com", "https://u@desk.example.com", "https://desk.example.com/x", "https://desk.example.com?q"})
            assertEquals(bad, host, failure(() -> HttpTransport.validateHost(bad)));
        assertEquals("Invalid host port.", failure(() -> HttpTransport.validateHost("https://desk.example.com:0")));
        assertEquals("https://api.example.com/v1", HttpTransport.validateApiBase(" https://API.example.com:443/v1/ "));
        for (String bad : new String[] {"http://api.example.com", "https://api.example.com/a/../b", "https://api.example.com/a//b", "https://k@api.example.com", "https://api.example.com/v1#x"})
            assertTrue(bad, failure(() -> HttpTransport.validateApiBase(bad)).startsWith("Use an HTTPS API base URL"));

        assertEquals("/api/browse?path=%2F", HttpTransport.route("/api/browse?path=%2F", true, false).toString());
        assertNotNull(HttpTransport.route("/api/browse/download", true, true));
        assertNotNull(HttpTransport.route("/containers/c_1/files/f-2/content", false, true));
        assertNotNull(HttpTransport.route("/messages", false, false, "anthropic"));
        String[][] refused = {{"/status", "true"}, {"/api/other", "true"}, {"/responses?stream=1", "false"}, {"/files", "false"}};
        for (String[] r : refused)
            assertTrue(r[0], failure(() -> HttpTransport.route(r[0], r[1].equals("true"), r[0].equals("/api/other"))).endsWith("route is not allowed."));
        for (String bad : new String[] {"/api/../x", "//evil/api/x", "https://evil/api/x"})
            assertEquals(bad, "Invalid request path.", failure(() -> HttpTransport.route(bad, true, false)));
        assertEquals("This API route is not allowed.", failure(() -> HttpTransport.route("/responses", false, false, "anthropic")));

        String api = "https://api.example.com/v1";
        assertEquals("Only GET and POST requests are supported.", failure(() -> spec(api, "PUT", "/responses", false, false, "responses")));
        assertEquals("Downloads require GET.", failure(() -> spec(api, "POST", "/containers/c/files/f/content", false, true, "responses")));
        assertEquals("Claude supports GET models and POST messages.", failure(() -> spec(api, "GET", "/messages", false, false, "anthropic")));
        assertEquals("Add your Linux host URL in Settings.", failure(() -> spec("", "GET", "/api/x", true, false, null)));
        assertEquals("Add your API provider's key in Settings.", failure(() ->
                new HttpTransport.Spec(api, null, "two words", "GET", "/models", null, false, false, false)));
        assertEquals("Invalid private SSH authority.", failure(() ->
                new HttpTransport.Spec("http://127.0.0.1:4000", "127.0.0.1:65536", "k", "GET", "/api/x", null, false, true, false)));
        assertEquals("Invalid private SSH authority.", failure(() ->
                new HttpTransport.Spec("https://desk.example.com", "127.0.0.1:22", "k", "GET", "/api/x", null, false, true, false)));
    }

    @Test public void exchangeRedactsKeyAndBlocksRedirects() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean bearer = "Bearer key-1".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            int status = path.equals("/api/error") ? 400 : path.equals("/api/moved") ? 302 : bearer ? 200 : 403;
            byte[] body = (status == 400 ? "{\"error\":{\"message\":\"bad key-1 here\"}}" : "{\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Location", "https://elsewhere.example/");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("/api/ok", ((JSONObject) new HttpTransport(spec(base, "get", "/api/ok", true, false, null), null).execute()).getString("path"));
            JSONObject file = (JSONObject) new HttpTransport(spec(base, "GET", "/api/files/download", true, true, null), null).execute();
            assertEquals("{\"path\":\"/api/files/download\"}", new String(java.util.Base64.getDecoder().decode(file.getString("base64")), StandardCharsets.UTF_8));
            assertEquals("HTTP 400: bad [redacted] here", failure(() -> new HttpTransport(spec(base, "GET", "/api/error", true, false, null), null).execute()));
            assertEquals("HTTP 302: Redirects are blocked. Set the final HTTPS host address in Settings.",
                    failure(() -> new HttpTransport(spec(base, "GET", "/api/moved", true, false, null), null).execute()));
            HttpTransport once = new HttpTransport(spec(base, "GET", "/api/ok", true, false, null), null);
            once.cancel();
            assertTrue(((JSONObject) once.execute()).getBoolean("cancelled"));
            assertTrue(failure(once::execute).startsWith("This HTTP request has already been started."));
        } finally {
            server.stop(0);
        }
    }
}
