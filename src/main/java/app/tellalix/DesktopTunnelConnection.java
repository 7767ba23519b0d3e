package app.tellalix;

import org.json.JSONObject;

/** Placeholder with the callers' members until the tunnel lands (issue 4). */
final class DesktopTunnelConnection {
    static final class Config {
        final String host, user, password, targetHost, tuple;
        final int sshPort, targetPort, aliveSeconds, aliveCount;
        Config(String host, int sshPort, String user, String password, String fingerprint,
                String targetHost, int targetPort, int localPort, int aliveSeconds, int aliveCount)
                throws Exception {
            throw new UnsupportedOperationException();
        }
    }
    static final class Endpoint { int localPort; }
    int generation() { return 0; }
    void disconnect() { }
    JSONObject connect(Config config, int generation) throws Exception { throw new UnsupportedOperationException(); }
    String trust(String challenge, String tuple) throws Exception { throw new UnsupportedOperationException(); }
    Endpoint endpoint(String identity) throws Exception { throw new UnsupportedOperationException(); }
}
