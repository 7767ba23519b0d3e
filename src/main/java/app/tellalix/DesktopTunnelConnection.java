package app.tellalix;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The VNC screen's own SSH session to the computer. It forwards a port on the phone's loopback to
 * the VNC server as the computer sees it. The host-key pin and the password sign-in follow
 * SshConnection's rules (KeyCheck, Trust, PasswordInfo).
 */
final class DesktopTunnelConnection {
    static final class Config {
        final String host, user, password, targetHost, tuple;
        final int sshPort, targetPort, localPort, aliveSeconds, aliveCount;
        final SshConnection.Config ssh;
        Config(String host, int sshPort, String user, String password, String fingerprint,
                String targetHost, int targetPort, int localPort, int aliveSeconds, int aliveCount)
                throws Exception {
            // Platform "windows" is the one whose Config checks the user with
            // SshPolicy.desktopUser, as this screen does, so every user the screen accepts
            // (domain accounts, user@domain) is accepted here too. The platform only names the tuple;
            // nothing is installed on the computer.
            ssh = new SshConnection.Config(host, sshPort, user, password, fingerprint, "windows");
            this.host = ssh.host; this.sshPort = ssh.port; this.user = ssh.user; this.password = password; this.tuple = ssh.tuple;
            this.targetHost = SshPolicy.host(targetHost); this.targetPort = SshPolicy.port(targetPort); this.localPort = localPort;
            // A keepalive every 5 to 300 s; the session drops after 1 to 10 missed replies.
            this.aliveSeconds = Math.max(5, Math.min(300, aliveSeconds)); this.aliveCount = Math.max(1, Math.min(10, aliveCount));
        }
    }
    static final class Endpoint {
        final int localPort; final String identity;
        Endpoint(int localPort, String identity) { this.localPort = localPort; this.identity = identity; }
    }

    /**
     * Every disconnect increments generation; an attempt aborts once it differs. attempt holds a
     * session still connecting so that disconnect can tear it down.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private SshConnection.Trust pending;
    private Endpoint endpoint;
    private Session session, attempt;

    int generation() { return generation.get(); }

    synchronized void disconnect() {
        generation.incrementAndGet(); pending = null; endpoint = null;
        if (session != null) session.disconnect();
        if (attempt != null) attempt.disconnect();
        session = attempt = null;
    }

    JSONObject connect(Config config, int myGeneration) throws Exception {
        SshConnection.KeyCheck keys = new SshConnection.KeyCheck(config.ssh, myGeneration);
        JSch ssh = new JSch();
        ssh.setHostKeyRepository(keys);
        Session next = ssh.getSession(config.user, config.host, config.sshPort);
        synchronized (this) { check(myGeneration); pending = null; attempt = next; }
        try {
            // With strict checking, a key KeyCheck does not accept refuses the connection before
            // authentication: an unpinned key is handed back for review, a changed one blocked.
            next.setConfig("StrictHostKeyChecking", "yes");
            next.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            next.setConfig("MaxAuthTries", "1");
            next.setUserInfo(new SshConnection.PasswordInfo(config.password));
            next.setTimeout(SshConnection.TIMEOUT);
            next.setServerAliveInterval(config.aliveSeconds * 1000);
            next.setServerAliveCountMax(config.aliveCount);
            try { next.connect(SshConnection.TIMEOUT); } catch (JSchException failed) {
                check(myGeneration);
                if (keys.changed) throw new Exception("The SSH host key changed. Connection was blocked before authentication. Verify the computer's fingerprint with its administrator before forgetting this VNC connection and setting it up again.");
                if (keys.observed != null) {
                    synchronized (this) { pending = keys.observed; }
                    return new JSONObject().put("needsTrust", true).put("challenge", keys.observed.challenge)
                            .put("fingerprint", keys.observed.fingerprint).put("algorithm", keys.observed.algorithm);
                }
                if (keys.accepted) throw new Exception("SSH sign-in failed. Check the username and password, and that the server allows password sign-in.");
                throw new Exception("Could not reach or negotiate SSH with this computer. Check its address, port and SSH server.");
            }
            // Local port 0 lets JSch choose a free port. The target is resolved on the computer.
            int port = next.setPortForwardingL("127.0.0.1", config.localPort, config.targetHost, config.targetPort);
            synchronized (this) {
                check(myGeneration);
                endpoint = new Endpoint(port, config.ssh.identity() + "→" + config.targetHost + ":" + config.targetPort + "#" + myGeneration);
                session = next; attempt = null; next = null;
                return new JSONObject().put("identity", endpoint.identity);
            }
        } catch (JSchException error) {
            check(myGeneration);
            throw new Exception("The SSH connection closed unexpectedly. Check the computer and reconnect.");
        } finally {
            if (next != null) next.disconnect();
        }
    }

    /** The observed fingerprint, once, for this attempt's challenge only. */
    synchronized String trust(String challenge, String tuple) throws Exception {
        SshConnection.Trust current = pending;
        if (current == null || !current.challenge.equals(challenge) || !current.tuple.equals(tuple) || current.generation != generation.get())
            throw new Exception("This fingerprint confirmation expired. Connect again to review the current computer.");
        pending = null;
        return current.fingerprint;
    }

    synchronized Endpoint endpoint(String identity) throws Exception {
        if (endpoint == null || session == null || !session.isConnected()) throw new Exception("The SSH tunnel closed. Open the VNC desktop again.");
        if (!endpoint.identity.equals(identity)) throw new Exception("The computer changed. Reconnect before continuing.");
        return endpoint;
    }

    /** Thread interruption also counts as cancellation. */
    private void check(int myGeneration) throws Exception {
        if (myGeneration != generation.get() || Thread.currentThread().isInterrupted()) throw new Exception("SSH connection cancelled.");
    }
}
