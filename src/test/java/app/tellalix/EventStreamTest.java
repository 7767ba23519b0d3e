/*
 * Checks EventStream.read, which parses a server-sent event stream from an InputStream and passes
 * each finished event's name and data to a callback, and which stops when a cancel flag is set or
 * a byte limit is passed. The tests feed it single bytes, line-ending mixes, field edge cases,
 * exactly 1 << 20 bytes and a flag set from inside the callback. The last test reads a streamed
 * request end to end through HttpTransport, first from an ApiProvider and then from a small HTTPS
 * server that sends non-JSON data. JUnit creates a new instance for each test, so the events list
 * starts empty every time.
 */
package app.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.tellalix.host.ApiProvider;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;

public class EventStreamTest {
    private final List<String> events = new ArrayList<>();

    /** Hands the text over one byte per read, so every rule also meets a split read. */
    private List<String> read(String text) throws Exception {
        InputStream bytes = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)) {
            @Override public int read(byte[] buffer, int offset, int length) { return super.read(buffer, offset, 1); }
        };
        // The flag is never set, and the callback records events as "name=data" for the assertions
        // below.
        EventStream.read(bytes, new AtomicBoolean(), 1 << 20, (name, data) -> events.add(name + "=" + data));
        return events;
    }

    @Test public void linesEndAtLfCrlfOrCr() throws Exception {
        // In the CRLF block, two data lines are joined with "\n". A CR-only block that has no
        // event line takes the default name "message". The é takes two UTF-8 bytes, which arrive
        // in separate reads here. The final "\r\n\n" ends the data line and then the event.
        assertEquals(List.of("a=1", "b=2\n3", "message=4", "c=é"),
                read("event: a\ndata: 1\n\nevent: b\r\ndata: 2\r\ndata: 3\r\n\r\ndata: 4\r\revent: c\rdata: é\r\n\n"));
    }

    @Test public void fieldsCommentsDefaultNameAndDroppedEvents() throws Exception {
        // Comments, id and retry produce no output. "data:x" gives x, and "data:  y" loses only
        // one space, giving " y". The no-data event is dropped. A bare "data" line gives empty
        // data. The unknown field foo is ignored. "cut" never reaches a blank line, so it is not
        // dispatched.
        assertEquals(List.of("message=x\n y", "named=", "message=z"), read(": comment\nid: 7\nretry: 10\ndata:x\ndata:  y\n\n"
                + "event: no-data\nid: 8\n\nevent: named\ndata\n\nfoo: bar\ndata: z\n\nevent: cut\ndata: unfinished"));
    }

    @Test public void failsPastTheByteLimitLikeReadLimited() throws Exception {
        // The 6 bytes of "data: " plus 1,048,568 x's plus the 2 bytes of "\n\n" add up to exactly
        // 1,048,576 bytes, the limit, and this still parses.
        byte[] exact = ("data: " + "x".repeat((1 << 20) - 8) + "\n\n").getBytes(StandardCharsets.UTF_8);
        EventStream.read(new ByteArrayInputStream(exact), new AtomicBoolean(), 1 << 20, (name, data) -> events.add(name));
        assertEquals(List.of("message"), events);
        // One extra ':' makes 1,048,577 bytes, one byte over the limit.
        byte[] over = (new String(exact, StandardCharsets.UTF_8) + ":").getBytes(StandardCharsets.UTF_8);
        IOException expected = assertThrows(IOException.class, () -> HttpTransport.readLimited(new ByteArrayInputStream(over), 1 << 20));
        IOException failure = assertThrows(IOException.class, () -> EventStream.read(new ByteArrayInputStream(over),
                new AtomicBoolean(), 1 << 20, (name, data) -> {}));
        // Both readers must fail with the same wording.
        assertEquals(expected.getMessage(), failure.getMessage());
    }

    @Test public void returnsOnCancelWithoutReadingFurther() throws Exception {
        AtomicBoolean cancelled = new AtomicBoolean();
        // Both events arrive in the first buffered read. The single-byte read and any second read
        // fail the test, so after the cancel the parser must neither dispatch the buffered second
        // event nor read again.
        InputStream once = new InputStream() {
            boolean given;
            @Override public int read() { throw new AssertionError(); }
            @Override public int read(byte[] buffer, int offset, int length) {
                if (given) throw new AssertionError("read again after the cancel");
                given = true;
                byte[] first = "data: 1\n\ndata: 2\n\n".getBytes(StandardCharsets.UTF_8);
                System.arraycopy(first, 0, buffer, offset, first.length);
                return first.length;
            }
        };
        EventStream.read(once, cancelled, 1 << 20, (name, data) -> { events.add(data); cancelled.set(true); });
        assertEquals(List.of("1"), events);
    }

    /** The job: a streamed provider request through HttpTransport, and a peer sending plain text data. */
    @Test public void streamedRequestGetsItsEventsInOrder() throws Exception {
        List<Object> payloads = new ArrayList<>();
        try (ApiProvider provider = new ApiProvider("sk-test")) {
            ApiProvider.trust();
            // The result reports done and not cancelled, and every event is handed to the callback
            // as it is parsed.
            Object result = new HttpTransport(new HttpTransport.Spec(provider.base, null, "sk-test", "POST", "/responses",
                    "{\"model\":\"m\",\"stream\":true,\"input\":\"tell me more\"}", true, false, false, "responses"),
                    (event, payload) -> { events.add(event); payloads.add(payload); }).execute();
            assertEquals("{\"done\":true,\"cancelled\":false}", result.toString());
        }
        assertEquals(List.of("response.created", "response.output_text.delta", "response.output_text.delta",
                "response.output_text.delta", "response.completed"), events);
        // Index 0 is response.created, so index 3 is the third delta, whose payload is a JSON
        // object.
        assertEquals("more", ((JSONObject) payloads.get(3)).getString("delta"));

        HttpsServer peer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The peer uses ApiProvider's certificate so that the transport's TLS connection to
        // localhost succeeds.
        peer.setHttpsConfigurator(new HttpsConfigurator(ApiProvider.certificate().server()));
        peer.createContext("/responses", exchange -> {
            // A response length of 0 makes the JDK server send a chunked body of any length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("data: plain words\n\ndata: [1, 2]\n\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        peer.start();
        payloads.clear();
        try {
            // This Spec leaves out the protocol argument.
            new HttpTransport(new HttpTransport.Spec("https://localhost:" + peer.getAddress().getPort(), null, "k", "POST",
                    "/responses", "{}", true, false, false), (event, payload) -> payloads.add(payload)).execute();
        } finally { peer.stop(0); }
        // Data that is not JSON reaches the callback as a plain string, while "[1, 2]" is parsed
        // into a JSONArray.
        assertEquals("plain words", payloads.get(0));
        assertTrue(payloads.get(1).toString(), payloads.get(1) instanceof org.json.JSONArray);
    }
}
