/*
 * Serves any number of RFB connections at once: the accept thread starts a daemon session thread
 * for each socket. A session writes the version and one security type, checks the DES answer when
 * a password is set, then sends ServerInit and counts a handshake. After that it loops over client
 * messages, answering each full update request with update and recording key and pointer events.
 * The events list and handshake count are shared by all sessions and guarded by the peer's
 * monitor, and record wakes anyone blocked in awaitEvents.
 */
package app.tellalix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A small VNC (RFB 3.8) desktop on 127.0.0.1 for tests: no sign-in or the classic VNC password,
 * a first update of a raw rectangle (left half red, right half blue) and a copy-rect that copies
 * the red 4x4 top-left corner to the bottom-right corner; key and pointer events are recorded as
 * "key down ffe3", "key up ffe3" and "pointer 1 10 20". Any number of connections.
 */
final class RfbPeer implements AutoCloseable {
    static final int RED = 0xffff0000, BLUE = 0xff0000ff;
    private final ServerSocket server;
    private final String password;
    private final int width, height;
    private final List<String> events = new ArrayList<>();
    private int handshakes;

    RfbPeer(int port, String password, int width, int height) throws IOException {
        // A backlog of 8 on the loopback address; port 0 takes a free port that port() reports.
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        this.password = password;
        this.width = width;
        this.height = height;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    // Daemon threads, so a session or accept loop still blocked on its socket does
                    // not keep the JVM running after the tests.
                    Thread session = new Thread(() -> serve(socket), "rfb-peer-session");
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) { }
        }, "rfb-peer");
        accept.setDaemon(true);
        accept.start();
    }

    int port() { return server.getLocalPort(); }

    /**
     * A copy, so callers can read it while sessions keep adding events.
     */
    synchronized List<String> events() { return new ArrayList<>(events); }

    /** Sessions that got past sign-in and ServerInit. */
    synchronized int handshakes() { return handshakes; }

    /** Waits until at least count events were recorded. */
    synchronized boolean awaitEvents(int count, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (events.size() < count && System.currentTimeMillis() < deadline) wait(20);
        return events.size() >= count;
    }

    private synchronized void record(String event) { events.add(event); notifyAll(); }

    private void serve(Socket socket) {
        try (Socket open = socket) {
            DataInputStream in = new DataInputStream(open.getInputStream());
            DataOutputStream out = new DataOutputStream(open.getOutputStream());
            // The client's 12-byte version reply is read and ignored, so any version is accepted.
            out.write("RFB 003.008\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            in.readFully(new byte[12]);
            // One security type is offered: 1 with no password, 2 for the VNC password; the
            // client's choice is read and not checked.
            out.writeByte(1);
            out.writeByte(password == null ? 1 : 2);
            out.flush();
            in.readUnsignedByte();
            if (password != null) {
                byte[] challenge = new byte[16];
                new SecureRandom().nextBytes(challenge);
                out.write(challenge);
                out.flush();
                byte[] answer = new byte[16];
                in.readFully(answer);
                // A wrong answer gets result 1 and the reason, then the session closes without
                // counting a handshake.
                if (!Arrays.equals(answer, encrypt(challenge))) {
                    byte[] reason = "Authentication failed".getBytes(StandardCharsets.US_ASCII);
                    out.writeInt(1);
                    out.writeInt(reason.length);
                    out.write(reason);
                    out.flush();
                    return;
                }
            }
            // Result 0 is sent even when no password was asked, as RFB 3.8 expects; the ClientInit
            // byte that follows is read and ignored.
            out.writeInt(0);
            in.readUnsignedByte();
            out.writeShort(width);
            out.writeShort(height);
            // These 16 pixel-format bytes describe the four bytes per pixel that update writes.
            out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
            byte[] name = "test desktop".getBytes(StandardCharsets.US_ASCII);
            out.writeInt(name.length);
            out.write(name);
            out.flush();
            // Counted only after ServerInit is fully flushed.
            synchronized (this) { handshakes++; notifyAll(); }
            while (true) {
                // Client messages by type: 0 pixel format with 19 more bytes, 2 encodings with a
                // pad byte and a count of four-byte entries, 3 update request, 4 key, 5 pointer, 6
                // clipboard with three pad bytes and a length; any other type ends the session.
                int type = in.readUnsignedByte();
                if (type == 0) in.readFully(new byte[19]);
                else if (type == 2) { in.readUnsignedByte(); in.readFully(new byte[in.readUnsignedShort() * 4]); }
                else if (type == 3) { if (in.readUnsignedByte() == 0) update(out); in.readFully(new byte[8]); }
                else if (type == 4) {
                    boolean down = in.readUnsignedByte() != 0;
                    // Two pad bytes precede the keysym, which is recorded in lowercase hex without
                    // leading zeros, so 0xffe3 gives "key down ffe3".
                    in.readUnsignedShort();
                    record("key " + (down ? "down " : "up ") + Integer.toHexString(in.readInt()));
                } else if (type == 5) {
                    int mask = in.readUnsignedByte();
                    // Mask, then x, then y, as in "pointer 1 10 20".
                    record("pointer " + mask + " " + in.readUnsignedShort() + " " + in.readUnsignedShort());
                } else if (type == 6) { in.readFully(new byte[3]); in.readFully(new byte[in.readInt()]); }
                else return;
            }
        } catch (Exception ended) { }
    }

    /** The first, full update: red and blue halves, then the red corner copied bottom-right. */
    private void update(DataOutputStream out) throws IOException {
        // Message type 0, one pad byte and a count of two rectangles.
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(2);
        // The first rectangle covers the whole display with encoding 0, raw pixels.
        out.writeShort(0); out.writeShort(0); out.writeShort(width); out.writeShort(height); out.writeInt(0);
        byte[] row = new byte[width * 4];
        // Each pixel is four bytes, all zero except one set to 255: offset 2 for x below width /
        // 2, offset 0 otherwise; with width 8, x 0 to 3 form the red half and 4 to 7 the blue
        // half.
        for (int x = 0; x < width; x++) row[x * 4 + (x < width / 2 ? 2 : 0)] = (byte) 255;
        for (int y = 0; y < height; y++) out.write(row);
        // The second rectangle is 4x4 at (width - 4, height - 4) with encoding 1, copy-rect,
        // taking its source from (0, 0).
        out.writeShort(width - 4); out.writeShort(height - 4); out.writeShort(4); out.writeShort(4); out.writeInt(1);
        out.writeShort(0); out.writeShort(0);
        out.flush();
    }

    /** Classic VNC sign-in: DES with the password's bytes, each bit-reversed, as the key. */
    private byte[] encrypt(byte[] challenge) throws Exception {
        // The key stays zero-padded to 8 bytes; characters past the eighth are dropped and each
        // character is taken as one ISO-8859-1 byte.
        byte[] key = new byte[8];
        byte[] typed = password.getBytes(StandardCharsets.ISO_8859_1);
        for (int index = 0; index < Math.min(8, typed.length); index++)
            key[index] = (byte) (Integer.reverse(typed[index] & 255) >>> 24);
        // ECB without padding encrypts the 16-byte challenge as two 8-byte DES blocks.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }

    /**
     * Stops the accept loop; sessions already running go on until their sockets end.
     */
    @Override public void close() throws IOException { server.close(); }
}
