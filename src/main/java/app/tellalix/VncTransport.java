/*
 * Opens a byte stream to a VNC server in one of three ways: plain TCP to a host and port, TCP to a
 * local port forwarded by a DesktopTunnelConnection, or a channel supplied by a ChannelOpener.
 * open may succeed once, after which input and output return its streams. close may run from
 * another thread at any time, and open rechecks closed under the lock after each blocking step, so
 * a socket or channel that appears after a close is closed rather than kept. Closing also
 * disconnects the tunnel, if there is one.
 */
package app.tellalix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Objects;

final class VncTransport implements AutoCloseable {
    interface ForwardedChannel extends AutoCloseable {
        InputStream input();
        OutputStream output();
        @Override void close();
    }
    interface ChannelOpener { ForwardedChannel open() throws Exception; }
    private final String host;
    private final int port;
    private final DesktopTunnelConnection tunnel;
    private final String identity;
    private final ChannelOpener helper;
    private Socket socket;
    private ForwardedChannel channel;
    private InputStream input;
    private OutputStream output;
    private boolean opening, closed;

    private VncTransport(String host, int port, DesktopTunnelConnection tunnel,
            ChannelOpener helper, String identity) throws Exception {
        this.host = SshPolicy.host(host);
        this.port = SshPolicy.port(port);
        this.tunnel = tunnel;
        this.helper = helper;
        this.identity = identity;
    }

    static VncTransport direct(String host, int port) throws Exception {
        return new VncTransport(host, port, null, null, null);
    }

    static VncTransport tunnel(DesktopTunnelConnection tunnel, String identity) throws Exception {
        // requireNonNull makes a missing endpoint for this identity fail here, before any
        // transport is built.
        DesktopTunnelConnection.Endpoint endpoint = Objects.requireNonNull(tunnel.endpoint(identity));
        return new VncTransport("127.0.0.1", endpoint.localPort, tunnel, null, identity);
    }

    static VncTransport forwarded(ChannelOpener helper) throws Exception {
        if (helper == null) throw new IOException("The VNC channel is unavailable.");
        // The channel supplies the streams and open returns before any socket is made, so this
        // host and port only need to pass validation.
        return new VncTransport("127.0.0.1", 5900, null, helper, null);
    }

    String label() {
        // Both SSH variants, opener channel and tunnel port, count as over SSH.
        return helper != null || tunnel != null ? "VNC over SSH" : "Direct VNC · LAN / VPN";
    }

    void open() throws Exception {
        synchronized (this) {
            // opening is never reset, so a second open fails even when the first one threw.
            if (closed || opening) throw new IOException("The VNC connection is closed or already open.");
            opening = true;
        }
        if (helper != null) {
            ForwardedChannel next = helper.open();
            synchronized (this) {
                if (closed) {
                    next.close();
                    throw new IOException("VNC connection cancelled.");
                }
                channel = next;
                input = channel.input();
                output = channel.output();
            }
            return;
        }
        if (tunnel != null) tunnel.endpoint(identity);
        // The socket is published before connect, so a concurrent close can close it and abort a
        // blocked connect.
        Socket next = new Socket();
        synchronized (this) {
            if (closed) {
                next.close();
                throw new IOException("VNC connection cancelled.");
            }
            socket = next;
        }
        try {
            // Connecting times out after 10000 ms. TCP_NODELAY sends small input packets without
            // batching delay.
            next.connect(new InetSocketAddress(host, port), 10000);
            next.setTcpNoDelay(true);
            synchronized (this) {
                if (closed) throw new IOException("VNC connection cancelled.");
                input = next.getInputStream();
                output = next.getOutputStream();
            }
        } catch (Exception e) {
            // Any failure closes the transport fully, which also drops the tunnel.
            close();
            throw e;
        }
    }

    synchronized InputStream input() throws IOException {
        // Both accessors throw until open has stored the streams, and again after close.
        if (closed || input == null) throw new IOException("The VNC connection is closed.");
        return input;
    }

    synchronized OutputStream output() throws IOException {
        if (closed || output == null) throw new IOException("The VNC connection is closed.");
        return output;
    }

    @Override public void close() {
        Socket nextSocket;
        ForwardedChannel nextChannel;
        synchronized (this) {
            // close is idempotent. Resources are taken under the lock but closed outside it, so a
            // slow socket or channel close does not hold the monitor.
            if (closed) return;
            closed = true;
            nextSocket = socket;
            nextChannel = channel;
            input = null;
            output = null;
        }
        if (nextSocket != null) try { nextSocket.close(); } catch (Exception ignored) {}
        if (nextChannel != null) nextChannel.close();
        if (tunnel != null) tunnel.disconnect();
    }
}
