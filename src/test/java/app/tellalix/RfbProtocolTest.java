package app.tellalix;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class RfbProtocolTest {
    interface W { void w(DataOutputStream d) throws Exception; }
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int[] frame;

    static byte[] b(W w) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        w.w(new DataOutputStream(o));
        return o.toByteArray();
    }

    static void init(DataOutputStream d, int w, int h) throws IOException {
        d.writeShort(w); d.writeShort(h); d.write(new byte[16]); d.writeInt(4); d.writeBytes("desk");
    }

    RfbProtocol client(byte[] server, int limit) {
        return new RfbProtocol(new ByteArrayInputStream(server), out, (w, h, p) -> frame = p, limit);
    }

    String failure(W server, char[] password) {
        try { client(b(server), RfbProtocol.MAX_PIXELS).handshake(() -> password); return null; }
        catch (Exception e) { return e.getMessage(); }
    }

    /** A 3.8 peer without a password, 4x3, then the given messages; the handshake output is dropped. */
    RfbProtocol open(W messages) throws Exception {
        RfbProtocol rfb = client(b(d -> { d.writeBytes("RFB 003.008\n"); d.write(new byte[] {1, 1});
            d.writeInt(0); init(d, 4, 3); messages.w(d); }), RfbProtocol.MAX_PIXELS);
        rfb.handshake(() -> null);
        out.reset();
        return rfb;
    }

    @Test public void versionRepliesAndSecurityChoice() throws Exception {
        char[] typed = "secret".toCharArray();
        byte[] challenge = new byte[16];
        Arrays.fill(challenge, (byte) 7);
        // 3.889 answers 3.8; both types offered picks the password; the result and name follow.
        client(b(d -> { d.writeBytes("RFB 003.889\n"); d.write(new byte[] {2, 1, 2}); d.write(challenge);
            d.writeInt(0); init(d, 4, 2); }), 8).handshake(() -> typed);
        byte[] sent = out.toByteArray();
        assertEquals("RFB 003.008\n", new String(sent, 0, 12, StandardCharsets.US_ASCII));
        assertEquals(2, sent[12]);
        assertArrayEquals(RfbProtocol.challengeResponse(challenge, "secret".toCharArray()), Arrays.copyOfRange(sent, 13, 29));
        assertArrayEquals(new char[6], typed);
        assertEquals(1, sent[29]);
        assertEquals(29 + 1 + 20 + 20 + 10, sent.length);
        // 3.7 lists types and reads no result for no password; 3.5 speaks 3.3, whose type the server imposes.
        out.reset();
        client(b(d -> { d.writeBytes("RFB 003.007\n"); d.write(new byte[] {1, 1}); init(d, 4, 2); }), 8).handshake(null);
        assertEquals("RFB 003.007\n\1\1", new String(out.toByteArray(), 0, 14, StandardCharsets.US_ASCII));
        out.reset();
        client(b(d -> { d.writeBytes("RFB 003.005\n"); d.writeInt(1); init(d, 4, 2); }), 8).handshake(null);
        assertEquals("RFB 003.003\n\1", new String(out.toByteArray(), 0, 13, StandardCharsets.US_ASCII));

        assertEquals("This port is not a compatible VNC desktop.", failure(d -> d.writeBytes("RFB 004.000\n"), null));
        assertEquals("The VNC server refused this connection.", failure(d -> { d.writeBytes("RFB 003.008\n"); d.write(0); }, null));
        assertEquals("The VNC server refused this connection.", failure(d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(0); }, null));
        assertTrue(failure(d -> { d.writeBytes("RFB 003.008\n"); d.write(new byte[] {1, 18}); }, null).contains("unsupported sign-in"));
        assertTrue(failure(d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(18); }, null).contains("unsupported sign-in"));
        W password = d -> { d.writeBytes("RFB 003.008\n"); d.write(new byte[] {1, 2}); d.write(challenge); d.writeInt(1); };
        assertEquals("Remote desktop sign-in cancelled.", failure(password, null));
        assertTrue(failure(password, "wrong".toCharArray()).startsWith("VNC sign-in failed."));
    }

    @Test public void challengeResponseUsesBitReversedLatin1Key() throws Exception {
        byte[] challenge = new byte[16];
        for (int i = 0; i < 16; i++) challenge[i] = (byte) (i * 17);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        // 'a' 0x61 reversed is 0x86, 'é' 0xE9 is 0x97; the rest of the key is zero.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[] {(byte) 0x86, (byte) 0x97, 0, 0, 0, 0, 0, 0}, "DES"));
        assertArrayEquals(des.doFinal(challenge), RfbProtocol.challengeResponse(challenge, "aé".toCharArray()));
        assertArrayEquals(RfbProtocol.challengeResponse(challenge, "abcdefgh".toCharArray()),
                RfbProtocol.challengeResponse(challenge, "abcdefghXYZ".toCharArray()));
        try { RfbProtocol.challengeResponse(challenge, "a€".toCharArray()); fail(); }
        catch (IOException e) { assertEquals("Classic VNC passwords use Latin-1 characters.", e.getMessage()); }
        try { RfbProtocol.challengeResponse(new byte[8], "a".toCharArray()); fail(); }
        catch (IOException e) { assertEquals("Invalid VNC password challenge.", e.getMessage()); }
    }

    @Test public void rawCopyRectBellClipboardAndLastRect() throws Exception {
        RfbProtocol rfb = open(d -> {
            d.write(2); // bell
            d.write(new byte[] {3, 0, 0, 0}); d.writeInt(3); d.writeBytes("abc"); // clipboard
            d.write(new byte[] {0, 0}); d.writeShort(0xffff);
            d.writeShort(0); d.writeShort(0); d.writeShort(2); d.writeShort(1); d.writeInt(0);
            d.write(new byte[] {0x30, 0x20, 0x10, 0, 0x03, 0x02, 0x01, 0});
            // Copies rows 0..1 down one row; overlapping rows are read before they are overwritten.
            d.writeShort(0); d.writeShort(1); d.writeShort(2); d.writeShort(2); d.writeInt(1); d.writeShort(0); d.writeShort(0);
            d.write(new byte[8]); d.writeInt(-224);
        });
        assertFalse(rfb.readMessage());
        assertFalse(rfb.readMessage());
        assertTrue(rfb.readMessage());
        int a = 0xff102030, c = 0xff010203, k = 0xff000000;
        assertArrayEquals(new int[] {a, c, k, k, a, c, k, k, k, k, k, k}, frame);
        assertEquals("The VNC clipboard message exceeds the size limit.",
                readFailure(d -> { d.write(new byte[] {3, 0, 0, 0}); d.writeInt(1_048_577); }));
        assertEquals("The VNC server sent an unsupported display message.", readFailure(d -> d.write(7)));
    }

    String readFailure(W message) throws Exception {
        RfbProtocol rfb = open(message);
        try { rfb.readMessage(); return null; } catch (IOException e) { return e.getMessage(); }
    }

    static W update(int count, W rectangles) {
        return d -> { d.write(new byte[] {0, 0}); d.writeShort(count); rectangles.w(d); };
    }

    static void rect(DataOutputStream d, int x, int y, int w, int h, int encoding) throws IOException {
        d.writeShort(x); d.writeShort(y); d.writeShort(w); d.writeShort(h); d.writeInt(encoding);
    }

    @Test public void resizeAndRectangleLimits() throws Exception {
        String tooLarge = "The VNC display is too large for this phone. Lower the VNC server’s desktop resolution and reconnect.";
        W server = d -> { d.writeBytes("RFB 003.003\n"); d.writeInt(1); init(d, 11, 10); };
        try { client(b(server), 100).handshake(null); fail(); } catch (IOException e) { assertEquals(tooLarge, e.getMessage()); }
        client(b(server), 110).handshake(null);
        assertEquals(tooLarge, readFailure(update(1, d -> rect(d, 0, 0, 8193, 1, -223))));
        assertEquals("Invalid VNC display resize.", readFailure(update(1, d -> rect(d, 1, 0, 8, 8, -223))));
        assertEquals("Invalid VNC display resize.", readFailure(update(5, d -> { for (int i = 0; i < 5; i++) rect(d, 0, 0, 8, 8, -223); })));
        String outside = "The VNC server sent a rectangle outside its display.";
        assertEquals(outside, readFailure(update(1, d -> rect(d, 3, 0, 2, 1, 0))));
        assertEquals(outside, readFailure(update(1, d -> rect(d, 0, 0, 0, 1, 0))));
        assertEquals(outside, readFailure(update(1, d -> { rect(d, 0, 0, 2, 1, 1); d.writeShort(3); d.writeShort(0); })));
        assertEquals("The VNC display update exceeds the rectangle limit.", readFailure(update(16_385, d -> {})));
        assertTrue(readFailure(update(1, d -> rect(d, 0, 0, 1, 1, 5))).startsWith("The VNC server ignored"));
        // Nine full copies of an 8192x1024 display pass 67,108,864 damaged pixels.
        assertEquals("The VNC display update exceeds the size limit.", readFailure(update(10, d -> {
            rect(d, 0, 0, 8192, 1024, -223);
            for (int i = 0; i < 9; i++) { rect(d, 0, 0, 8192, 1024, 1); d.writeInt(0); }
        })));

        // A resize hands the sink a new buffer and forces the next request to be full.
        RfbProtocol rfb = open(update(1, d -> rect(d, 0, 0, 8, 6, -223)));
        assertTrue(rfb.readMessage());
        assertEquals(48, frame.length);
        rfb.requestUpdate(true);
        rfb.requestUpdate(true);
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0, 0, 8, 0, 6, 3, 1, 0, 0, 0, 0, 0, 8, 0, 6}, out.toByteArray());
    }

    @Test public void inputsAreClampedAndReleasedNewestFirst() throws Exception {
        RfbProtocol rfb = open(d -> {});
        rfb.key(true, 0xffe3);
        rfb.key(true, 0x61);
        rfb.pointer(1, 9, -3);
        try { rfb.key(true, -1); fail(); } catch (IOException e) { assertEquals("Invalid remote key.", e.getMessage()); }
        out.reset();
        rfb.releaseInputs();
        assertArrayEquals(b(d -> { d.write(new byte[] {4, 0, 0, 0}); d.writeInt(0x61);
            d.write(new byte[] {4, 0, 0, 0}); d.writeInt(0xffe3); d.write(new byte[] {5, 0, 0, 3, 0, 0}); }), out.toByteArray());
        out.reset();
        rfb.releaseInputs();
        assertEquals(6, out.size());

        assertEquals(0xff0d, RfbProtocol.unicodeKeysym('\r'));
        assertEquals(0xff09, RfbProtocol.unicodeKeysym('\t'));
        assertEquals(0xe9, RfbProtocol.unicodeKeysym('é'));
        assertEquals(0x010020ac, RfbProtocol.unicodeKeysym('€'));
        assertEquals(0, RfbProtocol.unicodeKeysym(0x7f));
        assertEquals(0, RfbProtocol.unicodeKeysym(0xd800));
        assertEquals(0, RfbProtocol.unicodeKeysym(0x110000));
    }
}
