/*
 * Runs one HTTP request per instance, either to the user's own host or to an API provider, after
 * Spec has checked the base URL, path, method, credential and body. execute hands exchange to a
 * daemon worker thread and polls it, so a cancel takes effect on the caller's side without waiting
 * for network I/O. exchange opens the connection and sets headers by protocol. It writes any POST
 * body, then turns the response into Sink events, a base64 download, parsed JSON or an exception
 * with a trimmed message. The caller, the worker and the event reader share the cancelled flag,
 * and a static semaphore caps concurrent exchanges at 16.
 */
package app.tellalix;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

final class HttpTransport {
  private static final int MIB = 1024 * 1024;

  /**
   * Called on the worker thread with each event name and its data, parsed as JSON when possible
   * and otherwise as the raw text.
   */
  interface Sink {
    void event(String event, Object payload) throws Exception;
  }

  private final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Lets closeLater start at most one disconnect thread per instance, whether cancel, the response
   * stream's close or exchange's finally gets there first.
   */
  private final AtomicBoolean closeQueued = new AtomicBoolean();
  private final Spec spec;
  private final Sink sink;
  /**
   * Volatile because cancel reads it from another thread; null until exchange opens the connection
   * and reset to null in its finally block.
   */
  private volatile HttpURLConnection connection;
  private volatile FutureTask<Object> exchangeTask;
  private final AtomicBoolean executed = new AtomicBoolean();
  /**
   * Static, so all instances share the 16 slots; exchange uses tryAcquire, so a 17th concurrent
   * request fails at once instead of waiting.
   */
  private static final Semaphore WIRE_SLOTS = new Semaphore(16);

  HttpTransport(Spec spec, Sink sink) {
    this.spec = spec;
    this.sink = sink;
  }

  boolean isCancelled() {
    return cancelled.get();
  }

  /**
   * The flag is set before anything else so the worker's checks see it. If execute has not run
   * yet, a later execute returns the cancelled result without starting a thread.
   */
  void cancel() {
    cancelled.set(true);
    FutureTask<Object> task = exchangeTask;
    if (task != null) task.cancel(true);
    closeLater(connection);
  }

  private void closeLater(HttpURLConnection target) {
    // A null target returns before the compareAndSet, so closeQueued stays false and a later call
    // with a real connection can still close it.
    if (target == null || !closeQueued.compareAndSet(false, true)) return;
    // disconnect runs on its own daemon thread, so neither cancel nor the worker waits for the
    // socket to close.
    Thread closer = new Thread(target::disconnect, "pocket-work-http-close");
    closer.setDaemon(true);
    closer.start();
  }

  Object execute() throws Exception {
    if (!executed.compareAndSet(false, true)) {
      throw new Exception("This HTTP request has already been started. It cannot be automatically repeated.");
    }
    if (cancelled.get()) return json("done", true, "cancelled", true);
    FutureTask<Object> task = new FutureTask<>(this::exchange);
    exchangeTask = task;
    // Covers a cancel that ran between the first check and storing exchangeTask: that cancel saw a
    // null task, so the task is cancelled here instead.
    if (cancelled.get()) {
      task.cancel(true);
      return json("done", true, "cancelled", true);
    }

    Thread worker = new Thread(task, "pocket-work-http");
    worker.setDaemon(true);
    worker.start();

    try {
      while (!cancelled.get()) {
        try {
          // Each 100 ms wait rechecks the flag, so execute returns the cancelled result soon after
          // cancel even while the worker is still blocked in I/O.
          return task.get(100, TimeUnit.MILLISECONDS);
        } catch (TimeoutException waiting) {
          // Keep polling until the request finishes or is cancelled.
        } catch (CancellationException cancellation) {
          return json("done", true, "cancelled", true);
        } catch (ExecutionException failure) {
          // Unwraps the ExecutionException so callers see the worker's own exception; a Throwable
          // that is neither an Exception nor an Error gets a generic message.
          Throwable cause = failure.getCause();
          if (cause instanceof Exception) throw (Exception) cause;
          if (cause instanceof Error) throw (Error) cause;
          throw new Exception("The HTTP request failed.");
        }
      }
      return json("done", true, "cancelled", true);
    } catch (InterruptedException interrupted) {
      // An interrupt of the waiting thread counts as a cancel, and the interrupt status is
      // restored for the caller.
      cancel();
      Thread.currentThread().interrupt();
      return json("done", true, "cancelled", true);
    }
  }

  private Object exchange() throws Exception {
    // This sits outside the try, so a failed acquire does not reach the finally block and never
    // releases a slot it did not take.
    if (!WIRE_SLOTS.tryAcquire()) {
      throw new Exception("Previous connections are still closing. Wait a moment before starting another request.");
    }
    try {
      if (cancelled.get()) return json("done", true, "cancelled", true);

      // Plain concatenation works because every validated base has no trailing slash and every
      // allowed path starts with "/".
      HttpURLConnection http = (HttpURLConnection) new URL(spec.base + spec.path).openConnection();
      connection = http;
      // Rechecked after publishing connection, because a cancel that ran before this point had no
      // connection to close.
      if (cancelled.get()) return json("done", true, "cancelled", true);
      http.setConnectTimeout(25000);
      http.setReadTimeout(180000);
      // Redirects are not followed, so a 3xx falls through to the error path below.
      http.setInstanceFollowRedirects(false);
      http.setRequestMethod(spec.method);
      if (spec.authority != null) http.setRequestProperty("Host", spec.authority);
      // Host requests and the Responses format use a Bearer token; Anthropic Messages uses
      // x-api-key plus a version header.
      if (spec.host || !spec.apiProtocol.equals("anthropic")) {
        http.setRequestProperty("Authorization", "Bearer " + spec.credential);
      } else {
        http.setRequestProperty("x-api-key", spec.credential);
        http.setRequestProperty("anthropic-version", "2023-06-01");
      }
      http.setRequestProperty("Accept",
          spec.download ? "*/*" : spec.stream ? "text/event-stream" : "application/json");
      http.setRequestProperty("User-Agent", "TellaLix-Android/0.1.10");
      http.setUseCaches(false);
      if (spec.method.equals("POST")) {
        byte[] bytes = spec.body.getBytes(StandardCharsets.UTF_8);
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        // Fixed-length mode sets Content-Length and streams the bytes without the connection
        // buffering the body again.
        http.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
      }

      int status = http.getResponseCode();
      if (cancelled.get()) return json("done", true, "cancelled", true);
      if (status >= 200 && status < 300) {
        // Closing this wrapper through try-with-resources queues the disconnect instead of closing
        // the raw stream.
        try (InputStream response = new DeferredCloseInputStream(http.getInputStream())) {
          if (spec.stream) {
            EventStream.read(response, cancelled, 30 * MIB, (name, dataText) -> {
              if (cancelled.get()) return;
              Object payload = dataText;
              // A data line that is not JSON reaches the sink as the raw string.
              try { payload = parse(dataText); } catch (Exception ignored) {}
              sink.event(name, payload);
              // A provider's error event ends the answer, so the request fails instead of completing.
              if (!spec.host && (name.equals("error") || name.equals("response.failed")))
                throw new Exception("The API provider stopped the answer with an error. Try again.");
            });
            // Reports the flag, because the reader can stop early once cancel has been called.
            return json("done", true, "cancelled", cancelled.get());
          }
          if (spec.download) {
            // Host downloads are capped at 12 MiB and provider downloads at 30 MiB. A type such as
            // "text/plain; charset=utf-8" is reported as "text/plain".
            byte[] payload = readLimited(response, (spec.host ? 12 : 30) * MIB);
            return json("base64", Base64.getEncoder().encodeToString(payload),
                "mime", http.getContentType() == null ? "application/octet-stream" : http.getContentType().split(";")[0],
                "size", payload.length);
          }
          String text = new String(readLimited(response, 30 * MIB), StandardCharsets.UTF_8);
          // An empty or whitespace-only body becomes JSONObject.NULL instead of a parse error.
          return text.trim().isEmpty() ? JSONObject.NULL : parse(text);
        }
      }
      // A provider 401 gets a fixed message naming the base host, and the error body is never
      // read.
      if (status == 401 && !spec.host) {
        throw new Exception("HTTP 401 from " + new URI(spec.base).getHost()
            + ": The key was rejected. Check that your API key belongs to this provider and the API base URL is correct.");
      }
      String message = "";
      try (InputStream error = http.getErrorStream()) {
        if (error != null) {
          // The error body is capped at 1 MiB. The message comes from error.message, from a string
          // error field, or from a top-level message field, in that order.
          String raw = new String(readLimited(error, MIB), StandardCharsets.UTF_8);
          try {
            JSONObject parsed = new JSONObject(raw);
            Object field = parsed.opt("error");
            message = field instanceof JSONObject ? ((JSONObject) field).optString("message", "")
                : field instanceof String ? (String) field : "";
            if (message.isEmpty()) message = parsed.optString("message", "");
          } catch (Exception invalidJson) {
            // Error bodies that are not JSON are left out of the message.
          }
        }
      }
      // Any 3xx replaces whatever message came from the body.
      if (status >= 300 && status < 400) message = "Redirects are blocked. Set the final HTTPS host address in Settings.";
      // The credential is masked before the 1500-character cut, so a cut cannot leave part of the
      // key unmasked; the result reads like "HTTP 429: Rate limit".
      message = message.replace(spec.credential, "[redacted]");
      if (message.length() > 1500) message = message.substring(0, 1500);
      throw new Exception("HTTP " + status + (message.isEmpty() ? "" : ": " + message));
    } catch (Exception failure) {
      // Any failure after a cancel, such as an I/O error from the disconnect, is reported as a
      // cancelled result instead of thrown.
      if (cancelled.get()) return json("done", true, "cancelled", true);
      throw failure;
    } finally {
      closeLater(connection);
      connection = null;
      WIRE_SLOTS.release();
    }
  }

  /**
   * Returns whatever single value the text holds (object, array, string, number, boolean or NULL).
   * For example "[1] x" fails because "x" is left over.
   */
  static Object parse(String value) throws Exception {
    JSONTokener tokener = new JSONTokener(value);
    Object parsed = tokener.nextValue();
    // The tokener takes a bare word as a string, so text left after the value means it was not JSON.
    if (tokener.nextClean() != 0) throw new Exception("Not JSON.");
    return parsed;
  }
  /**
   * Arguments alternate key and value: json("done", true, "cancelled", false) gives
   * {"done":true,"cancelled":false}.
   */
  static JSONObject json(Object... pairs) throws Exception {
    JSONObject value = new JSONObject();
    for (int index = 0; index < pairs.length; index += 2) value.put(pairs[index].toString(), pairs[index + 1]);
    return value;
  }

  static byte[] readLimited(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[16384];
    int count;
    while ((count = input.read(buffer)) != -1) {
      // Checked before writing, so exactly maximum bytes are accepted and one byte more fails. The
      // limit is shown in whole MiB, so 12 * MIB reads "12 MB".
      if (output.size() + count > maximum) throw new IOException("Data exceeds the " + maximum / MIB + " MB limit.");
      output.write(buffer, 0, count);
    }
    return output.toByteArray();
  }

  /**
   * An empty value returns "", which Spec then rejects as a missing host. Otherwise it allows
   * HTTPS to any host, or HTTP to loopback only, with no path beyond "/" and no user info, query
   * or fragment.
   */
  static String validateHost(String value) throws Exception {
    if (value.isEmpty()) return "";
    URI base = new URI(value);
    String host = base.getHost();
    boolean loopback = "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
        || "[::1]".equals(host) || "::1".equals(host);
    if (host == null || base.getUserInfo() != null || base.getQuery() != null
        || base.getFragment() != null || (base.getPath() != null && !base.getPath().isEmpty()
        && !"/".equals(base.getPath()))
        || (!"https".equalsIgnoreCase(base.getScheme())
          && (!"http".equalsIgnoreCase(base.getScheme()) || !loopback))) {
      throw new Exception("Use an HTTPS host URL, such as https://desktop.example.com. "
          + "Localhost HTTP is allowed for development.");
    }
    // getPort is -1 when no port is given, so only explicit port 0 or values above 65535 fail.
    if (base.getPort() == 0 || base.getPort() > 65535) throw new Exception("Invalid host port.");
    base = new URI(base.getScheme().toLowerCase(Locale.ROOT), null, host.toLowerCase(Locale.ROOT),
        ("https".equalsIgnoreCase(base.getScheme()) && base.getPort() == 443)
            || ("http".equalsIgnoreCase(base.getScheme()) && base.getPort() == 80) ? -1 : base.getPort(),
        null, null, null);
    return base.toASCIIString();
  }

  /**
   * Allows HTTPS only, with a path of letters, digits and / _ . ~ -, no empty segments and no "."
   * or ".." segments.
   */
  static String validateApiBase(String value) throws Exception {
    URI base = new URI(value.trim());
    String path = base.getRawPath() == null ? "" : base.getRawPath();
    if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null
        || base.getRawUserInfo() != null || base.getRawQuery() != null
        || base.getRawFragment() != null || base.getPort() == 0 || base.getPort() > 65535
        || !path.matches("[A-Za-z0-9/_.~-]*") || path.contains("//")
        || path.matches(".*(?:^|/)\\.\\.?(?:/|$).*")) {
      throw new Exception("Use an HTTPS API base URL with an optional simple path, "
          + "without credentials, query, fragment, or path traversal.");
    }
    path = path.replaceAll("/+$", "");
    base = new URI("https", null, base.getHost().toLowerCase(Locale.ROOT),
        base.getPort() == 443 ? -1 : base.getPort(), path, null, null);
    return base.toASCIIString();
  }

  static URI route(String value, boolean host, boolean download) throws Exception {
    return route(value, host, download, "responses");
  }

  static String validateApiProtocol(String value) throws Exception {
    if ("responses".equals(value) || "anthropic".equals(value)) return value;
    throw new Exception("Choose OpenAI Responses or Anthropic Messages for the API format.");
  }

  /**
   * The value must be a relative path with no scheme, authority, fragment, backslash, empty
   * segment or dot segment. Queries are allowed on host routes but not on provider routes.
   */
  static URI route(String value, boolean host, boolean download, String apiProtocol) throws Exception {
    String protocol = validateApiProtocol(apiProtocol);
    URI route = new URI(value);
    String path = route.getPath();
    if (route.isAbsolute() || route.getRawAuthority() != null || route.getFragment() != null
        || path == null || path.contains("\\") || path.contains("//")
        || path.matches(".*(?:^|/)\\.\\.?(?:/|$).*")) {
      throw new Exception("Invalid request path.");
    }
    if (host) {
      // && binds tighter than ||, so a host path must start with /api/, and a download must also
      // be one of the two download paths.
      if (!path.startsWith("/api/") || download
          && !"/api/files/download".equals(path) && !"/api/browse/download".equals(path)) {
        throw new Exception("This host route is not allowed.");
      }
      return route;
    }
    boolean allowed;
    // Anthropic allows only /models and /messages and no downloads. Responses allows /models,
    // /responses and /responses/{id}, and downloads only container file content.
    if ("anthropic".equals(protocol)) {
      allowed = !download && (path.equals("/models") || path.equals("/messages"));
    } else {
      allowed = download
          ? path.matches("/containers/[A-Za-z0-9_-]+/files/[A-Za-z0-9_-]+/content")
          : path.equals("/models") || path.equals("/responses")
          || path.matches("/responses/[A-Za-z0-9_-]+");
    }
    if (!allowed || route.getRawQuery() != null) {
      throw new Exception("This API route is not allowed.");
    }
    return route;
  }

  /**
   * Every check runs in the constructor, so a Spec that is built is ready for exchange.
   */
  static final class Spec {
    final String base, path, method, authority, credential, body, apiProtocol;
    final boolean stream, host, download;
    Spec(String base, String authority, String credential, String method, String path,
        String body, boolean stream, boolean host, boolean download) throws Exception {
      this(base, authority, credential, method, path, body, stream, host, download,
          "responses");
    }

    Spec(String base, String authority, String credential, String method, String path,
        String body, boolean stream, boolean host, boolean download, String apiProtocol)
        throws Exception {
      // Host specs always use the Responses value, so exchange sends them a Bearer token.
      this.apiProtocol = host ? "responses" : validateApiProtocol(apiProtocol);
      this.base = host ? validateHost(base) : validateApiBase(base);
      this.method = method.toUpperCase(Locale.ROOT);
      if (!this.method.equals("GET") && !this.method.equals("POST")) {
        throw new Exception("Only GET and POST requests are supported.");
      }
      if (download && !this.method.equals("GET")) throw new Exception("Downloads require GET.");
      if (stream && download) throw new Exception("A download cannot also be an event stream.");
      this.path = route(path, host, download, this.apiProtocol).toASCIIString();
      // An Anthropic spec is limited to GET /models and POST /messages.
      if (!host && this.apiProtocol.equals("anthropic")
          && ((!this.path.equals("/models") || !this.method.equals("GET"))
            && (!this.path.equals("/messages") || !this.method.equals("POST")))) {
        throw new Exception("Claude supports GET models and POST messages.");
      }
      // The credential must be one or more printable ASCII characters with no spaces, so it can go
      // straight into a header.
      if (credential == null || !credential.matches("[!-~]+")) {
        throw new Exception(host ? "Add your Linux connection credential in Settings."
            : "Add your API provider's key in Settings.");
      }
      if (this.base.isEmpty()) throw new Exception("Add your Linux host URL in Settings.");
      if (authority != null && (!host || !this.base.startsWith("http://127.0.0.1:")
          || !authority.matches("127\\.0\\.0\\.1:[0-9]{1,5}")
          || Integer.parseInt(authority.substring(10)) < 1
          || Integer.parseInt(authority.substring(10)) > 65535)) {
        throw new Exception("Invalid private SSH authority.");
      }
      this.authority = authority;
      this.credential = credential;
      // A null body becomes "{}". Only POST bodies are held to the 30 MiB limit, because GET never
      // sends one.
      this.body = body == null ? "{}" : body;
      if (this.method.equals("POST")
          && this.body.getBytes(StandardCharsets.UTF_8).length > 30 * MIB) {
        throw new Exception("Request body exceeds 30 MB.");
      }
      this.stream = stream;
      this.host = host;
      this.download = download;
    }
  }

  /**
   * close reads the connection field at call time and queues its disconnect instead of closing the
   * wrapped stream itself.
   */
  private final class DeferredCloseInputStream extends FilterInputStream {
    DeferredCloseInputStream(InputStream input) { super(input); }
    @Override public void close() { closeLater(connection); }
  }
}
