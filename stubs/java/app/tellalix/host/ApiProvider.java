/*
 * Each request is handled on a daemon thread of a cached pool. A shared self-signed localhost
 * certificate is created once and reused, and trust() makes this process's HttpsURLConnection
 * accept it.
 */
package app.tellalix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the OpenAI Responses API (POST /responses) and the Anthropic Messages API
 * (POST /messages), which cannot be reached here: an HTTPS server on 127.0.0.1 with its own
 * self-signed certificate for localhost. It answers streamed requests only, as text/event-stream
 * in each provider's event shape; the answer is the words of the request's last input, one delta
 * each. A wrong key gets 401, a malformed body 400 with {"error":{"message":...}}.
 */
public final class ApiProvider implements AutoCloseable {
    private static SelfSigned certificate;
    public final String key;
    /** https://localhost:PORT, the API base to give the app. */
    public final String base;
    /** Pause before each delta, so a test can stop a request while it runs. */
    public volatile long delayMillis;
    /** From this many deltas on, the answer ends with the provider's error event, as when overloaded; -1 never. */
    public volatile int overloadedAfter = -1;
    private final HttpsServer server;

    public ApiProvider(String key) throws Exception { this(key, 0); }

    public ApiProvider(String key, int port) throws Exception {
        this.key = key;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificate().server()));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "api-provider");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        base = "https://localhost:" + server.getAddress().getPort();
    }

    /** The certificate of every stand-in server of this process. */
    public static synchronized SelfSigned certificate() throws Exception {
        if (certificate == null) certificate = SelfSigned.make("localhost");
        return certificate;
    }

    /** Makes HTTPS connections of this process trust the stand-in's certificate. */
    public static void trust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(certificate().trusting());
    }

    @Override public void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean messages = path.equals("/messages");
            if (!messages && !path.equals("/responses")) { error(exchange, 404, "Unknown route " + path); return; }
            if (!exchange.getRequestMethod().equals("POST")) { error(exchange, 405, "Use POST."); return; }
            String given = messages ? exchange.getRequestHeaders().getFirst("x-api-key")
                    : exchange.getRequestHeaders().getFirst("Authorization");
            if (!(messages ? key : "Bearer " + key).equals(given)) { error(exchange, 401, "Invalid API key."); return; }
            if (messages && !"2023-06-01".equals(exchange.getRequestHeaders().getFirst("anthropic-version"))) {
                error(exchange, 400, "anthropic-version must be 2023-06-01."); return;
            }
            String[] words;
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The real APIs also answer non-streamed requests. Unlike them, this server does
                // not check the "model" field, and on the Messages route it does not check
                // "max_tokens" either; both are required by the real services.
                if (!request.optBoolean("stream")) throw new Exception("This stand-in answers \"stream\": true requests only.");
                words = text(messages ? request.getJSONArray("messages") : request.get("input")).trim().split("\\s+");
                if (words[0].isEmpty()) throw new Exception("The input has no text.");
            } catch (Exception malformed) {
                error(exchange, 400, "Malformed request: " + malformed.getMessage()); return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            String id = Long.toHexString(System.nanoTime());
            StringBuilder answer = new StringBuilder();
            if (messages) {
                // Only a subset of each provider's stream is sent. The real streams carry more
                // events and fields, such as usage and the model name, than the start, delta and
                // end events written here.
                send(out, "message_start", new JSONObject().put("type", "message_start").put("message", new JSONObject()
                        .put("id", "msg_" + id).put("type", "message").put("role", "assistant").put("content", new JSONArray())));
                send(out, "content_block_start", new JSONObject().put("type", "content_block_start").put("index", 0)
                        .put("content_block", new JSONObject().put("type", "text").put("text", "")));
            } else {
                send(out, "response.created", new JSONObject().put("type", "response.created")
                        .put("response", new JSONObject().put("id", "resp_" + id).put("status", "in_progress")));
            }
            for (int index = 0; index < words.length; index++) {
                if (index == overloadedAfter) {
                    JSONObject error = new JSONObject().put("type", messages ? "overloaded_error" : "server_error").put("message", "Overloaded");
                    if (messages) send(out, "error", new JSONObject().put("type", "error").put("error", error));
                    else send(out, "response.failed", new JSONObject().put("type", "response.failed").put("response", new JSONObject()
                            .put("id", "resp_" + id).put("status", "failed").put("error", error)));
                    return;
                }
                String word = words[index] + (index + 1 < words.length ? " " : "");
                answer.append(word);
                if (delayMillis > 0) Thread.sleep(delayMillis);
                if (messages) send(out, "content_block_delta", new JSONObject().put("type", "content_block_delta").put("index", 0)
                        .put("delta", new JSONObject().put("type", "text_delta").put("text", word)));
                else send(out, "response.output_text.delta", new JSONObject()
                        .put("type", "response.output_text.delta").put("output_index", 0).put("delta", word));
            }
            if (messages) {
                send(out, "content_block_stop", new JSONObject().put("type", "content_block_stop").put("index", 0));
                send(out, "message_delta", new JSONObject().put("type", "message_delta")
                        .put("delta", new JSONObject().put("stop_reason", "end_turn")));
                send(out, "message_stop", new JSONObject().put("type", "message_stop"));
            } else {
                send(out, "response.completed", new JSONObject().put("type", "response.completed").put("response", new JSONObject()
                        .put("id", "resp_" + id).put("status", "completed").put("output", new JSONArray().put(new JSONObject()
                                .put("type", "message").put("role", "assistant").put("content", new JSONArray()
                                        .put(new JSONObject().put("type", "output_text").put("text", answer.toString())))))));
            }
        } catch (Exception broken) {
            // The client went away (a stopped request) or the thread was stopped: nothing to answer.
        }
    }

    /** The text of the last turn: a string, a list of turns, or a turn's list of text parts. */
    private static String text(Object value) throws Exception {
        if (value instanceof String) return (String) value;
        if (value instanceof JSONObject) {
            JSONObject item = (JSONObject) value;
            return item.has("content") ? text(item.get("content")) : item.getString("text");
        }
        if (!(value instanceof JSONArray)) throw new Exception("Expected text or a list of input items.");
        JSONArray items = (JSONArray) value;
        if (items.getJSONObject(items.length() - 1).has("content")) return text(items.get(items.length() - 1));
        StringBuilder joined = new StringBuilder();
        for (int index = 0; index < items.length(); index++) joined.append(text(items.get(index))).append(' ');
        return joined.toString();
    }

    private static void send(OutputStream out, String event, JSONObject data) throws IOException {
        out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Error bodies carry only a message. The real providers also include an error type, so a
     * client relying on that type gets nothing here.
     */
    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put("error", new JSONObject().put("message", message)).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception never) { throw new IOException(never); }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
