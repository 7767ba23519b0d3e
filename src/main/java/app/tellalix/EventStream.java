package app.tellalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** Reads a text/event-stream body and hands each complete event to a callback. */
final class EventStream {
    interface Callback { void event(String name, String data) throws Exception; }

    /**
     * Lines end at LF, CRLF or CR. A blank line ends an event; an event without data, or one left
     * unfinished when the stream ends, is not sent. Returns once cancelled is set.
     */
    static void read(InputStream input, AtomicBoolean cancelled, int maxBytes, Callback callback)
            throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        StringBuilder data = null;
        String name = "";
        long total = 0;
        boolean afterCr = false;
        int count;
        while (!cancelled.get() && (count = input.read(buffer)) != -1) {
            total += count;
            if (total > maxBytes) throw new IOException("Data exceeds the " + maxBytes / (1024 * 1024) + " MB limit.");
            for (int index = 0; index < count && !cancelled.get(); index++) {
                byte value = buffer[index];
                // The LF of a CRLF pair was already counted as the end of the line at the CR.
                if (value == '\n' && afterCr) { afterCr = false; continue; }
                afterCr = value == '\r';
                if (value != '\n' && value != '\r') { line.write(value); continue; }
                // UTF-8 never puts CR or LF inside a multi-byte character, so lines split on bytes.
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                if (text.isEmpty()) {
                    if (data != null) callback.event(name.isEmpty() ? "message" : name, data.toString());
                    data = null;
                    name = "";
                    continue;
                }
                if (text.startsWith(":")) continue;
                int colon = text.indexOf(':');
                String field = colon < 0 ? text : text.substring(0, colon);
                String content = colon < 0 ? "" : text.substring(colon + 1);
                if (content.startsWith(" ")) content = content.substring(1);
                if (field.equals("event")) name = content;
                else if (field.equals("data")) data = data == null ? new StringBuilder(content) : data.append('\n').append(content);
            }
        }
    }
}
