/*
 * Exercises RfbProtocol with no network: each test scripts the server's bytes into a
 * ByteArrayInputStream and reads what the client sent from the shared out buffer, while the frame
 * callback keeps the latest pixel array in frame. b turns a writer lambda into bytes, init writes
 * ServerInit, open returns a client signed in to a 4x3 desktop with out cleared, and failure and
 * readFailure turn an exception into its message or null. The tests cover version and security
 * negotiation, the DES challenge response, skipped messages, raw and copy-rect drawing, and the
 * size and rectangle limits.
 */
package app.tellalix;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class RfbProtocolTest {
    interface W { void w(DataOutputStream d) throws Exception; }
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Only the pixel array of the frame callback is kept; width and height are dropped.
     */
    int[] frame;

    static byte[] b(W w) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        w.w(new DataOutputStream(o));
        return o.toByteArray();
    }

    /** ServerInit: size, an unread pixel format and the name. */
    static void init(DataOutputStream d, int w, int h) throws IOException {
        // The pixel format is 16 zero bytes, and the name length 4 matches "desk".
        d.writeShort(w); d.writeShort(h); d.write(new byte[16]); d.writeInt(4); d.writeBytes("desk");
    }

    RfbProtocol client(W server, int limit) throws Exception {
        // limit is the pixel cap given to the client; an 11x10 desktop of 110 pixels passes at 110
        // and fails at 109.
        return new RfbProtocol(new ByteArrayInputStream(b(server)), out, (w, h, p) -> frame = p, limit);
    }

    String failure(W server, char[] password) {
        // Null means the handshake passed; the password supplier returns the array given, which
        // may be null.
        try { client(server, RfbProtocol.MAX_PIXELS).handshake(() -> password); return null; }
        catch (Exception e) { return e.getMessage(); }
    }

    /** Signed in to a 4x3 desktop over 3.8 without a password, with the messages to follow. */
    RfbProtocol open(W messages) throws Exception {
        // "\1\1" offers one security type, type 1 with no password; result 0 and a 4x3 ServerInit
        // follow, then the messages under test.
        RfbProtocol rfb = client(d -> { d.writeBytes("RFB 003.008\n\1\1"); d.writeInt(0); init(d, 4, 3); messages.w(d); }, RfbProtocol.MAX_PIXELS);
        rfb.handshake(null);
        // Clearing out leaves only bytes written after the handshake for the test to compare.
        out.reset();
        return rfb;
    }

    /** The client's first 14 bytes to a peer without a password. */
    String reply(W server) throws Exception {
        out.reset();
        client(server, 8).handshake(null);
        // From 3.7 on, the two bytes after the version are the chosen type and ClientInit; 3.3
        // chooses no type, so they are ClientInit and the first byte of the next message.
        return new String(out.toByteArray(), 0, 14, "ISO-8859-1");
    }

    String readFailure(W message) throws Exception {
        try { open(message).readMessage(); return null; } catch (IOException e) { return e.getMessage(); }
    }

    @Test public void versionRepliesSecurityChoiceAndChallengeResponse() throws Exception {
        char[] typed = "aé".toCharArray();
        byte[] challenge = new byte[16];
        // A fixed challenge of 0, 17, 34 up to 255 keeps the expected response reproducible.
        for (int i = 0; i < 16; i++) challenge[i] = (byte) (i * 17);
        // 3.889 speaks 3.8 and picks the password when none is also offered.
        client(d -> { d.writeBytes("RFB 003.889\n\2\1\2"); d.write(challenge); d.writeInt(0); init(d, 4, 2); }, 8).handshake(() -> typed);
        byte[] sent = out.toByteArray();
        // The first 13 bytes sent are the 3.8 version and security type 2.
        assertEquals("RFB 003.008\n\2", new String(sent, 0, 13, "US-ASCII"));
        // DES keyed with each character bit-reversed: 'a' 0x61 gives 0x86, 'é' 0xE9 gives 0x97.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[] {(byte) 0x86, (byte) 0x97, 0, 0, 0, 0, 0, 0}, "DES"));
        // Bytes 13 to 28 are the 16-byte DES response.
        assertArrayEquals(des.doFinal(challenge), Arrays.copyOfRange(sent, 13, 29));
        // The typed password is zeroed once used.
        assertArrayEquals(new char[2], typed);
        // ClientInit, pixel format, encodings and a full update request follow.
        assertEquals(29 + 1 + 20 + 20 + 10, sent.length);
        // '€' has no Latin-1 byte, so the password is refused before any response is sent.
        assertTrue(failure(d -> { d.writeBytes("RFB 003.008\n\1\2"); d.write(challenge); }, "€".toCharArray()).contains("Latin-1"));
        // 3.7 reads no result without a password; 3.5 speaks 3.3, where the server imposes the type.
        assertEquals("RFB 003.007\n\1\1", reply(d -> { d.writeBytes("RFB 003.007\n\1\1"); init(d, 4, 2); }));
        assertEquals("RFB 003.003\n\1\0", reply(d -> { d.writeBytes("RFB 003.005\n"); d.writeInt(1); init(d, 4, 2); }));

        assertEquals("This port is not a compatible VNC desktop.", failure(d -> d.writeBytes("RFB 004.000\n"), null));
        // Zero security types in 3.8 is a refusal.
        assertEquals("The VNC server refused this connection.", failure(d -> d.writeBytes("RFB 003.008\n\0"), null));
        // In 3.3 an imposed type 0 is the refusal.
        assertEquals("The VNC server refused this connection.", failure(d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(0); }, null));
        assertTrue(failure(d -> d.writeBytes("RFB 003.008\n\1\22"), null).contains("unsupported sign-in"));
        assertTrue(failure(d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(18); }, null).contains("unsupported sign-in"));
        // Result 1 after the challenge is a failed sign-in.
        W password = d -> { d.writeBytes("RFB 003.008\n\1\2"); d.write(challenge); d.writeInt(1); };
        // A supplier that gives null cancels the sign-in.
        assertEquals("Remote desktop sign-in cancelled.", failure(password, null));
        assertTrue(failure(password, "wrong".toCharArray()).startsWith("VNC sign-in failed."));
        // Closing before any pointer event sends nothing, so the remote pointer stays where it is.
        open(d -> {}).releaseInputs();
        assertEquals(0, out.size());
    }

    static W update(int count, W rectangles) {
        // writeShort(0) covers message type 0 and its pad byte; the declared rectangle count
        // follows.
        return d -> { d.writeShort(0); d.writeShort(count); rectangles.w(d); };
    }

    static void rect(DataOutputStream d, int x, int y, int w, int h, int encoding) throws IOException {
        // A 12-byte rectangle header: x, y, width and height as shorts, then the encoding.
        d.writeShort(x); d.writeShort(y); d.writeShort(w); d.writeShort(h); d.writeInt(encoding);
    }

    @Test public void bellAndClipboardSkippedRawAndCopyRectApplied() throws Exception {
        RfbProtocol rfb = open(d -> {
            // Type 2, the bell, has no body.
            d.write(2);
            // Type 3, clipboard text: three pad bytes, length 3, then "abc".
            d.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 3}); d.writeBytes("abc");
            // 65,535 rectangles are declared but only three follow; the -224 rectangle ends the
            // update early.
            update(0xffff, u -> {
                // Each raw pixel is four bytes, lowest first: 0x30, 0x20, 0x10 gives a =
                // 0xff102030.
                rect(u, 0, 0, 2, 1, 0); u.write(new byte[] {0x30, 0x20, 0x10, 0, 3, 2, 1, 0});
                // Rows 0..1 copied one row down: each source row is read before it is overwritten.
                rect(u, 0, 1, 2, 2, 1); u.writeInt(0);
                rect(u, 0, 0, 0, 0, -224);
            }).w(d);
        });
        // The bell and the clipboard produce no frame, so readMessage is false; the update returns
        // true.
        assertFalse(rfb.readMessage());
        assertFalse(rfb.readMessage());
        assertTrue(rfb.readMessage());
        int a = 0xff102030, c = 0xff010203, k = 0xff000000;
        // The 4x3 frame starts black: row 0 becomes a c k k, row 1 copies row 0, and row 2 copies
        // the original black row 1.
        assertArrayEquals(new int[] {a, c, k, k, a, c, k, k, k, k, k, k}, frame);
        assertEquals("The VNC clipboard message exceeds the size limit.",
                readFailure(d -> { d.write(new byte[] {3, 0, 0, 0}); d.writeInt(1_048_577); }));
    }

    @Test public void resizeAndRectangleLimits() throws Exception {
        String tooLarge = "The VNC display is too large for this phone.", resize = "Invalid VNC display resize.";
        // In 3.3 the server imposes type 1, and an 11x10 display is 110 pixels.
        W server = d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(1); init(d, 11, 10); };
        try { client(server, 109).handshake(null); fail(); } catch (IOException e) { assertTrue(e.getMessage().startsWith(tooLarge)); }
        client(server, 110).handshake(null);
        // -223 is a resize; a width of 8,193 is refused as too large even under MAX_PIXELS.
        assertTrue(readFailure(update(1, d -> rect(d, 0, 0, 8193, 1, -223))).startsWith(tooLarge));
        // A resize not at x 0 is invalid.
        assertEquals(resize, readFailure(update(1, d -> rect(d, 1, 0, 8, 8, -223))));
        assertEquals(resize, readFailure(update(5, d -> { for (int i = 0; i < 5; i++) rect(d, 0, 0, 8, 8, -223); })));
        String outside = "The VNC server sent a rectangle outside its display.";
        // x 3 plus width 2 reaches 5 on a 4-wide display.
        assertEquals(outside, readFailure(update(1, d -> rect(d, 3, 0, 2, 1, 0))));
        // A zero-width rectangle is also refused as outside the display.
        assertEquals(outside, readFailure(update(1, d -> rect(d, 0, 0, 0, 1, 0))));
        // 3 << 16 puts the copy source at x 3, y 0, so its two columns run past x 3.
        assertEquals(outside, readFailure(update(1, d -> { rect(d, 0, 0, 2, 1, 1); d.writeInt(3 << 16); })));
        // 16,385 rectangles, one over 16,384.
        assertEquals("The VNC display update exceeds the rectangle limit.", readFailure(update(16_385, d -> {})));
        // Nine full copies of an 8192x1024 display pass 67,108,864 damaged pixels.
        assertEquals("The VNC display update exceeds the size limit.", readFailure(update(10, d -> {
            rect(d, 0, 0, 8192, 1024, -223);
            for (int i = 0; i < 9; i++) { rect(d, 0, 0, 8192, 1024, 1); d.writeInt(0); }
        })));

        // A resize hands over a new buffer and makes the next request full.
        RfbProtocol rfb = open(update(1, d -> rect(d, 0, 0, 8, 6, -223)));
        assertTrue(rfb.readMessage());
        // The resize to 8x6 hands over a 48-pixel array.
        assertEquals(48, frame.length);
        rfb.requestUpdate(true);
        rfb.requestUpdate(true);
        // Two ten-byte update requests covering the new 8x6 display.
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 8, 0, 6, 3, 1, 0, 0, 0, 0, 0, 8, 0, 6}, out.toByteArray());
    }
}
