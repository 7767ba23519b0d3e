/*
 * Opens a password-authenticated SSH session to a desktop computer whose host key must match a
 * pinned fingerprint. It then installs a helper bundled in the app's assets over SFTP, runs it
 * through an exec channel and forwards a phone-side loopback port to the port the helper reports.
 * connect drives the whole sequence; an unpinned first connection stops after the key exchange and
 * returns a challenge that trust later redeems for the observed fingerprint. A shared generation
 * counter ties each step to one attempt: disconnect increments it, and every wait loop and major
 * step rechecks it, so a cancelled attempt throws instead of publishing its session. Once
 * connected, endpoint, openDesktop and detectDesktop reuse the stored session, and each requires
 * the caller's identity string to match the live connection.
 */
package app.tellalix;

import android.content.res.AssetManager;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class SshConnection {
    /**
     * VERSION names the helper install directory, and the running helper must report it or one of
     * the older versions accepted in connect. TIMEOUT applies to the SSH connect and the exec and
     * SFTP channel connects; the 15 s keepalive then sets the socket's read timeout.
     */
    private static final String VERSION = "0.1.12"; static final int TIMEOUT = 25_000;
    /**
     * Builds a JSONObject from alternating keys and values: json("a", 1, "b", 2) gives
     * {"a":1,"b":2}. An odd argument count reads one past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject json(Object... values) throws Exception { JSONObject out = new JSONObject(); for (int index = 0; index < values.length; index += 2) out.put(values[index].toString(), values[index + 1]); return out; }

    /**
     * Holds the settings for one connection. tuple combines platform, host, port and user and is
     * what trust challenges are matched against; identity adds the pin and agent marker and is
     * what live sessions are matched against.
     */
    static final class Config {
        final String host, user, password, fingerprint, platform, agent, tuple; final int port;
        Config(String host, int port, String user, String password, String fingerprint) throws Exception {
            this(host, port, user, password, fingerprint, "linux");
        }
        Config(String host, int port, String user, String password, String fingerprint, String platform) throws Exception {
            this(host, port, user, password, fingerprint, platform, "codex");
        }
        /**
         * The shorter constructors fill in default platform and agent strings and end here. Every
         * field goes through a HostPlatform or SshPolicy call whose exceptions propagate. When the
         * platform argument is windows, the user goes through desktopUser instead of user. tuple
         * is built from the checked host and user but from the raw port argument. An empty
         * password throws after the fields are set, so no instance is returned.
         */
        Config(String host, int port, String user, String password, String fingerprint, String platform, String agent) throws Exception {
            this.agent=HostPlatform.agent(agent);this.platform=HostPlatform.validate(platform);this.host=SshPolicy.host(host);this.port=SshPolicy.port(port);this.user="windows".equals(platform)?SshPolicy.desktopUser(user):SshPolicy.user(user);this.password=password;this.fingerprint=fingerprint;this.tuple=HostPlatform.tuple(this.platform,this.host,port,this.user);
            if (password.isEmpty()) throw new Exception("Enter your SSH password in Settings.");
        }
        /**
         * The fingerprint part appears only when a pin exists, and the agent marker only for the
         * one agent value tested here. Two configs that differ in pin or in that agent choice
         * therefore get different identities, and connect will not reuse a session across them.
         */
        String identity(){return tuple + (fingerprint.isEmpty()?"":"#"+fingerprint)+("claude".equals(agent)?"#agent=claude":"");}
    }
    /**
     * A host key seen during an unpinned connect, waiting for the user to confirm it. trust()
     * requires a match on the random challenge, the tuple and the generation at creation, so a
     * confirmation from an older attempt or for another computer is rejected.
     */
    static final class Trust {
        final String challenge = UUID.randomUUID().toString(), tuple, fingerprint, algorithm; final int generation;
        Trust(String tuple, String fingerprint, String algorithm, int generation){this.tuple=tuple;this.fingerprint=fingerprint;this.algorithm=algorithm;this.generation=generation;}
    }
    static final class Endpoint {
        final String base, authority, token, identity, home, workspace, version; final boolean upgradePending;
        Endpoint(int localPort, int remotePort, String token, String identity, String home, String workspace, String version, boolean upgradePending) { this.base = "http://127.0.0.1:" + localPort; this.authority = "127.0.0.1:" + remotePort; this.token = token; this.identity = identity; this.home = home; this.workspace = workspace; this.version = version; this.upgradePending = upgradePending; }
    }
    /**
     * A JSch host key repository that stands in for known_hosts with the single fingerprint in
     * Config. connect reads the flags and the observed key set by check after a failed session
     * connect, to choose its error.
     */
    static final class KeyCheck implements HostKeyRepository {
        final Config expected; final int generation; volatile boolean accepted, changed; volatile Trust observed;
        KeyCheck(Config expected, int generation) { this.expected = expected; this.generation = generation; }
        // Without a pinned fingerprint the key is only recorded for the user to confirm; the connection itself is refused.
        @Override public int check(String host, byte[] key) {
            // An exception while fingerprinting counts as a changed key, so a key that cannot be
            // checked blocks the connection. With StrictHostKeyChecking set to yes, returning
            // NOT_INCLUDED makes JSch abort the connect, which is how an unpinned key reaches
            // connect for confirmation.
            try { String actual = SshPolicy.fingerprint(key); if (expected.fingerprint.isEmpty()) { observed = new Trust(expected.tuple, actual, new HostKey(host, key).getType(), generation); return HostKeyRepository.NOT_INCLUDED; } if (SshPolicy.sameFingerprint(expected.fingerprint, key)) { accepted = true; return HostKeyRepository.OK; } changed = true; return HostKeyRepository.CHANGED; } catch (Exception error) { changed = true; return HostKeyRepository.CHANGED; }
        }
        /**
         * add and both remove overloads keep nothing, and the getHostKey methods return empty
         * arrays, so the pin in Config stays the only accepted key.
         */
        @Override public void add(HostKey key, UserInfo info) { }
        @Override public void remove(String host, String type) { }
        @Override public void remove(String host, String type, byte[] key) { }
        @Override public String getKnownHostsRepositoryID() { return "Pocket Work private host pin"; }
        @Override public HostKey[] getHostKey() { return new HostKey[0]; }
        @Override public HostKey[] getHostKey(String host, String type) { return new HostKey[0]; }
    }
    /**
     * Supplies the password at most once. issued flips on the first password or
     * keyboard-interactive prompt, and later prompts get false or null, so a rejected password is
     * never retried. Keyboard-interactive prompts get the password only if
     * SshPolicy.passwordPrompt accepts the prompt set. Yes/no questions are always answered no,
     * and passphrase prompts are refused.
     */
    static final class PasswordInfo implements UserInfo, UIKeyboardInteractive { final String password; final AtomicBoolean issued = new AtomicBoolean(); PasswordInfo(String password) { this.password = password; } @Override public String getPassphrase() { return null; } @Override public String getPassword() { return password; } @Override public boolean promptPassword(String message) { return issued.compareAndSet(false, true); } @Override public boolean promptPassphrase(String message) { return false; } @Override public boolean promptYesNo(String message) { return false; } @Override public void showMessage(String message) { } @Override public String[] promptKeyboardInteractive(String destination, String user, String instruction, String[] prompts, boolean[] echo) { return SshPolicy.passwordPrompt(user, instruction, prompts, echo) && issued.compareAndSet(false, true) ? new String[] { password } : null; } }
    /**
     * Caps captured output at 65,536 bytes. A write that would pass the cap is dropped whole and
     * sets overflow: with 65,000 bytes held, a 1,000-byte write is discarded rather than
     * truncated. Callers check overflow before using text().
     */
    private static final class BoundedOutput extends OutputStream { final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); volatile boolean overflow; @Override public synchronized void write(int value) { if (bytes.size() < 65_536) bytes.write(value); else overflow = true; } @Override public synchronized void write(byte[] buffer, int offset, int length) { if (bytes.size() + length <= 65_536) bytes.write(buffer, offset, length); else overflow = true; } synchronized String text() { return new String(bytes.toByteArray(), StandardCharsets.UTF_8); } }
    /**
     * Wraps a forwarded TCP channel. greeting polls available() every 15 ms and reads only what is
     * already buffered, so it never blocks past its deadline while collecting 12 bytes, the length
     * of an RFB version line. It throws on interrupt, timeout, a closed channel or end of stream;
     * with a 2,000 ms limit and only 8 bytes received, it throws after about two seconds.
     */
    static final class DesktopChannel implements java.io.Closeable { final ChannelDirectTCPIP channel; final InputStream input; final OutputStream output; DesktopChannel(ChannelDirectTCPIP channel, InputStream input, OutputStream output) { this.channel = channel; this.input = input; this.output = output; } @Override public void close() { channel.disconnect(); } byte[] greeting(int timeoutMillis) throws Exception { byte[] bytes = new byte[12]; int offset = 0; long deadline = System.nanoTime() + timeoutMillis * 1_000_000L; while (offset < bytes.length) { if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline || channel.isClosed()) throw new IOException("Remote desktop detection timed out."); if (input.available() == 0) { Thread.sleep(15); continue; } int read = input.read(bytes, offset, Math.min(input.available(), bytes.length - offset)); if (read < 0) throw new IOException("Remote desktop connection closed."); offset += read; } return bytes; } }

    /**
     * connecting rejects overlapping connect calls. pending holds at most one unconfirmed key.
     * session and endpoint are set only after connect succeeds. attempt tracks a session still in
     * its handshake so that disconnect can abort it.
     */
    private final AtomicBoolean connecting = new AtomicBoolean(); private final AtomicInteger generation = new AtomicInteger(); private volatile Trust pending; private volatile Endpoint endpoint; private volatile Session session, attempt;

    /**
     * The fields are read as volatile snapshots. A session left open without an endpoint counts as
     * disconnected.
     */
    boolean isConnected() { Session current=session; return current!=null&&current.isConnected()&&endpoint!=null; }
    /**
     * A mismatched identity means another connect has replaced the session since the caller
     * connected. The call then fails instead of sending traffic to a different computer.
     */
    Endpoint endpoint(String identity) throws Exception { Endpoint current=endpoint; if(!isConnected()||current==null) throw new Exception("Connect to your computer with SSH first.");if(!current.identity.equals(identity))throw new Exception("The computer changed. Reconnect before continuing.");return current; }
    /**
     * A matching call clears pending, so a challenge can be redeemed only once. Any later connect
     * or disconnect either clears pending or increments the generation, so the challenge expires.
     */
    String trust(String challenge, String tuple) throws Exception { Trust current=pending; if(current==null||!current.challenge.equals(challenge)||!current.tuple.equals(tuple)||current.generation!=generation.get())throw new Exception("This fingerprint confirmation expired. Connect again to review the current computer.");pending=null;return current.fingerprint; }
    /**
     * generation is incremented before any teardown so that in-flight work sees the cancellation.
     * The connectingSession check avoids disconnecting the same session twice.
     */
    void disconnect(){generation.incrementAndGet();pending=null;endpoint=null;Session active=session;session=null;Session connectingSession=attempt;attempt=null;if(active!=null)active.disconnect();if(connectingSession!=null&&connectingSession!=active)connectingSession.disconnect();}
    /**
     * Callers read this before calling connect and pass it as myGeneration. A disconnect in
     * between makes connect cancel at its first check.
     */
    int generation(){return generation.get();}

    /**
     * Returns the connected details or a needsTrust challenge, or throws with a user-facing
     * message. It reuses an identical live session and otherwise tears down the old one. It then
     * connects against the pin, installs the helper over SFTP (after a PowerShell preparation step
     * on Windows), runs it, checks its JSON reply, forwards a local port and publishes the session
     * and endpoint. JSch, SFTP and IO failures not mapped by an inner handler become one generic
     * closed-connection message.
     */
    JSONObject connect(Config config, AssetManager assets, int myGeneration) throws Exception {
        // The flag is released in the finally block, so a second concurrent call fails at once
        // instead of waiting.
        if(!connecting.compareAndSet(false,true))throw new Exception("SSH connection is already in progress.");Session next=null;
        try {
            checkGeneration(myGeneration);
            // Reuse needs an equal identity, so a changed pin or agent marker forces a fresh
            // session.
            if(isConnected()&&endpoint.identity.equals(config.identity())) return connected(endpoint);
            // The old session is unpublished before it is disconnected, so other calls stop using
            // it first.
            Session previous=session;session=null;endpoint=null;pending=null;if(previous!=null)previous.disconnect();
            // Storing next in attempt lets disconnect abort it mid-handshake. The generation check
            // right after catches a disconnect that ran before attempt was set.
            KeyCheck keys=new KeyCheck(config,myGeneration);JSch ssh=new JSch();ssh.setHostKeyRepository(keys);next=ssh.getSession(config.user,config.host,config.port);attempt=next;checkGeneration(myGeneration);
            // MaxAuthTries 1 together with the one-shot PasswordInfo allows a single password
            // attempt. A 15 s keepalive with a count of 3 drops a silent session after about 45 s.
            // If connect fails, the handler picks its message from KeyCheck's flags in this order:
            // cancellation, changed key, unpinned key (returns the challenge), key accepted but
            // sign-in refused, and otherwise reachability.
            next.setConfig("StrictHostKeyChecking","yes");next.setConfig("PreferredAuthentications","password,keyboard-interactive");next.setConfig("MaxAuthTries","1");next.setUserInfo(new PasswordInfo(config.password));next.setTimeout(TIMEOUT);next.setServerAliveInterval(15_000);next.setServerAliveCountMax(3);
            // A first connection without a pinned key always fails here and hands the observed key back for confirmation.
            try{next.connect(TIMEOUT);}catch(JSchException failed){if(generation.get()!=myGeneration)throw new Exception("SSH connection cancelled.");if(keys.changed)throw new Exception("The SSH host key changed. Connection was blocked before authentication. Verify the computer's fingerprint with its administrator before removing the saved connection and setting it up again.");if(keys.observed!=null&&config.fingerprint.isEmpty()){pending=keys.observed;return json("needsTrust",true,"challenge",pending.challenge,"fingerprint",pending.fingerprint,"algorithm",pending.algorithm,"host",config.host,"port",config.port,"user",config.user);}if(keys.accepted)throw new Exception("SSH sign-in failed. Check the username and password, and that the server allows password sign-in. One-time codes and multi-step sign-in are not supported yet.");throw new Exception("Could not reach or negotiate SSH with this computer. Check its IP address, port, internet connection, and SSH server.");}
            checkGeneration(myGeneration);ChannelSftp sftp=(ChannelSftp)next.openChannel("sftp");String helper;
            // Home is checked before use: on Windows only its path form via
            // HostPlatform.windowsPath, elsewhere each component via lstat. The directory chain is
            // created one level at a time so that each level is checked for links, and only the
            // two app-owned levels get mode 0700. VERSION in the helper path installs each version
            // in its own directory. Any failure, after a cancellation check, becomes one install
            // message, and the SFTP channel is closed in every case.
            try{sftp.connect(TIMEOUT);String home=sftp.realpath(sftp.getHome());if("windows".equals(config.platform))HostPlatform.windowsPath(home);else checkAbsoluteDirectory(sftp,home);helper=home+"/.local/share/pocket-work/companion-"+VERSION;if("windows".equals(config.platform))prepareWindows(next,home,helper,myGeneration);ensureDirectory(sftp,home+"/.local",false,config.platform);ensureDirectory(sftp,home+"/.local/share",false,config.platform);ensureDirectory(sftp,home+"/.local/share/pocket-work",true,config.platform);ensureDirectory(sftp,helper,true,config.platform);upload(assets,sftp,"linux-companion",helper,myGeneration,0,config.platform);}catch(Exception failed){checkGeneration(myGeneration);throw new Exception("Could not install the private desktop helper. Check SFTP, free space, and write access to your home folder. On Windows, PowerShell must be available. Helper paths cannot contain symbolic links or junctions.");}finally{sftp.disconnect();}
            // start blocks until the launch command exits. Its single JSON marker line supplies
            // the port, token, paths and version read here.
            checkGeneration(myGeneration);JSONObject info=start(next,helper,myGeneration,config.platform,config.agent);int remotePort=SshPolicy.port(info.optInt("port",0));String token=info.optString("token",""),home=info.optString("home",""),workspace=info.optString("workspace",""),version=info.optString("version");
            // The reply is accepted only if the version is VERSION or one of the listed older
            // ones, and the agent is echoed when the marked agent was requested. The token must be
            // 32 to 8,192 letters, digits, underscores or hyphens, and both paths must be absolute
            // for the platform. Local port 0 lets the system pick a free port, which is returned
            // as localPort. Setting next to null keeps the finally block from closing the
            // published session, and the last generation check tears down a publish that raced a
            // disconnect.
            if(!(VERSION.equals(version)||"0.1.2".equals(version)||"0.1.3".equals(version)||"0.1.5".equals(version)||"0.1.7".equals(version)||"0.1.10".equals(version)||"0.1.11".equals(version))||"claude".equals(config.agent)&&!"claude".equals(info.optString("agent"))||!token.matches("[A-Za-z0-9_-]{32,8192}")||!HostPlatform.absolute(config.platform,home)||!HostPlatform.absolute(config.platform,workspace))throw new Exception("The desktop helper returned an invalid connection response.");int localPort=next.setPortForwardingL("127.0.0.1",0,"127.0.0.1",remotePort);checkGeneration(myGeneration);Endpoint ready=new Endpoint(localPort,remotePort,token,config.identity(),home,workspace,version,info.optBoolean("upgradePending",false));session=next;endpoint=ready;attempt=null;next=null;if(generation.get()!=myGeneration){disconnect();throw new Exception("SSH connection cancelled.");}return connected(ready);
        } catch(JSchException|SftpException|IOException error){throw new Exception("The SSH connection closed unexpectedly. Check the computer and reconnect.");}
        finally{if(next!=null)next.disconnect();if(attempt==next)attempt=null;connecting.set(false);}
    }
    /**
     * Shared reply shape for a fresh connect and for reuse of an identical live session.
     */
    private JSONObject connected(Endpoint current)throws Exception{return json("connected",true,"hostIdentity",current.identity,"home",current.home,"workspace",current.workspace,"helperVersion",current.version,"upgradePending",current.upgradePending);}
    private DesktopChannel desktopChannel(String identity,int port,boolean rdp)throws Exception{
        // In VNC mode only 5900–5999 is accepted. The probe mode used by detectDesktop also
        // accepts 3389 and waits 3 s for the channel instead of 10 s.
        if(rdp?!(port==3389||port>=5900&&port<=5999):port<5900||port>5999)throw new Exception("Choose a VNC port from 5900 to 5999.");endpoint(identity);Session active=session;int myGeneration=generation.get();ChannelDirectTCPIP direct=null;
        // The session and generation are captured before opening and rechecked after the channel
        // connects, so a channel on a replaced session is closed rather than returned. Every
        // failure closes the channel and becomes one reachability message.
        try{direct=(ChannelDirectTCPIP)active.openChannel("direct-tcpip");direct.setHost("127.0.0.1");direct.setPort(port);direct.setOrgIPAddress("127.0.0.1");direct.setOrgPort(0);InputStream input=direct.getInputStream();OutputStream output=direct.getOutputStream();direct.connect(rdp?3_000:10_000);checkGeneration(myGeneration);endpoint(identity);if(session!=active)throw new IOException("The SSH connection changed.");return new DesktopChannel(direct,input,output);}catch(Exception error){if(direct!=null)direct.disconnect();throw new Exception("Could not reach that desktop through SSH. Check that VNC is running on the selected Linux loopback port.");}
    }
    /**
     * The caller owns the returned channel and must close it.
     */
    DesktopChannel openDesktop(String identity,int port)throws Exception{return desktopChannel(identity,port,false);}
    /**
     * Probes ports 5900–5902 by reading a 12-byte greeting with a 2 s limit each, keeping a port
     * only if RfbProtocol.isGreeting accepts it. Any failure just leaves that port out. Port 3389
     * counts as open if a channel connects at all, with no bytes read. In the worst case this
     * takes about 18 s: three 3 s connects, three 2 s greeting waits and one 3 s connect.
     */
    JSONObject detectDesktop(String identity)throws Exception{endpoint(identity);int myGeneration=generation.get();JSONArray vnc=new JSONArray();for(int port=5900;port<=5902;port++){checkGeneration(myGeneration);try(DesktopChannel channel=desktopChannel(identity,port,true)){if(RfbProtocol.isGreeting(channel.greeting(2_000)))vnc.put(port);}catch(Exception ignored){}}boolean rdp=true;try{DesktopChannel channel=desktopChannel(identity,3_389,true);if(channel!=null)try{channel.close();}catch(Exception ignored){}}catch(Exception ignored){rdp=false;}checkGeneration(myGeneration);endpoint(identity);return json("vncPorts",vnc,"rdpPortOpen",rdp,"supportedProtocol","vnc","via","ssh");}

    /**
     * Thread interruption also counts as cancellation, so interrupting a worker stops connect at
     * its next check.
     */
    private void checkGeneration(int myGeneration)throws Exception{if(myGeneration!=generation.get()||Thread.currentThread().isInterrupted())throw new Exception("SSH connection cancelled.");}
    /**
     * Polls every 80 ms, for up to 90 s, until the exec channel closes, then reads both bounded
     * outputs. A non-zero exit, or no marker line, is mapped through startupError on stderr
     * followed by stdout. Exactly one line may start with the 16-character marker prefix, and its
     * remainder must parse as JSON. Output with two such lines is rejected even if both parse.
     */
    private JSONObject start(Session active,String helper,int myGeneration,String platform,String agent)throws Exception{JSONObject trusted=null;ChannelExec exec=(ChannelExec)active.openChannel("exec");BoundedOutput output=new BoundedOutput(),error=new BoundedOutput();try{exec.setCommand(HostPlatform.startCommand(platform,helper,agent));exec.setInputStream(null);exec.setOutputStream(output);exec.setErrStream(error);exec.connect(TIMEOUT);long deadline=System.nanoTime()+90_000_000_000L;while(!exec.isClosed()){checkGeneration(myGeneration);if(System.nanoTime()>deadline)throw new Exception("Desktop setup timed out. Check that Node.js and the selected assistant are installed, then reconnect.");Thread.sleep(80);}checkGeneration(myGeneration);if(output.overflow||error.overflow)throw new Exception("The desktop helper returned too much data.");String text=output.text(),diagnostic=error.text();int status=exec.getExitStatus();if(status!=0)throw startupError(diagnostic+"\n"+text);for(String line:text.split("\\r?\\n"))if(line.startsWith("POCKET_WORK_SSH ")){if(trusted!=null)throw new Exception("The desktop helper returned an invalid connection response.");try{trusted=new JSONObject(line.substring(16));}catch(Exception ignored){throw new Exception("The desktop helper returned an invalid connection response.");}}if(trusted==null)throw startupError(diagnostic+"\n"+text);return trusted;}finally{exec.disconnect();}
    }

    /**
     * Rejects relative paths, empty segments and any . or .. segment, so /home/u/../x fails. lstat
     * then walks each prefix (/home, then /home/u), so a link at any level is refused rather than
     * followed. The result of SshPolicy.quote is discarded; only an exception from it has an
     * effect.
     */
    private static void checkAbsoluteDirectory(ChannelSftp sftp, String home) throws Exception {
        if (!home.startsWith("/") || home.contains("//") || home.matches(".*(?:^|/)\\.\\.?(?:/|$).*")) throw new Exception("Invalid home path.");SshPolicy.quote(home);String path = "";
        for (String part : home.substring(1).split("/")) if (!part.isEmpty()) { path += "/" + part; SftpATTRS attributes = sftp.lstat(path); if (attributes.isLink() || !attributes.isDir()) throw new Exception("Unsafe Linux directory."); }
    }

    /**
     * lstat reports links instead of following them. Only a no-such-file error leads to mkdir, and
     * the new entry is checked again, so a link or file appearing there is refused. enforce
     * applies mode 0700, and never on Windows.
     */
    private static void ensureDirectory(ChannelSftp sftp, String path, boolean enforce, String platform) throws Exception { SftpATTRS attributes; try { attributes = sftp.lstat(path); } catch (SftpException missing) { if (missing.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw missing; sftp.mkdir(path); attributes = sftp.lstat(path); } if (attributes.isLink() || !attributes.isDir()) throw new Exception("Unsafe Linux directory."); if (enforce && !"windows".equals(platform)) sftp.chmod(0700, path); }

    /**
     * Mirrors the asset tree under remoteAsset into directory, recursing at most 8 levels below
     * the top call. An asset that lists children is treated as a folder, and anything else as a
     * file of at most 4 MiB.
     */
    private void upload(AssetManager assets, ChannelSftp sftp, String remoteAsset, String directory, int myGeneration, int depth, String platform) throws Exception {
        checkGeneration(myGeneration); if (depth > 8) throw new Exception("Invalid helper bundle.");
        String[] names = assets.list(remoteAsset);
        // Only the top call can get an empty list here, because recursion happens only for folders
        // with children.
        if (names == null || names.length == 0) throw new Exception("Missing Linux helper bundle.");
        for (String name : names) {
            // The allowed characters exclude path separators, so a name cannot leave directory.
            checkGeneration(myGeneration); if (!name.matches("[A-Za-z0-9_.-]+") || name.equals(".") || name.equals("..")) throw new Exception("Invalid helper asset.");
            // replacing records that a regular file already exists at destination, which decides
            // how replaceUploaded swaps in the new file.
            String assetPath = remoteAsset + "/" + name, destination = directory + "/" + name, nested[] = assets.list(assetPath); boolean replacing = false;
            if (nested != null && nested.length > 0) { ensureDirectory(sftp, destination, true, platform); upload(assets, sftp, assetPath, destination, myGeneration, depth + 1, platform); continue; }
            byte[] contents; try (InputStream input = assets.open(assetPath)) { contents = bundleBytes(input); }
            // An identical file already on the computer is kept as it is.
            try { SftpATTRS existing = sftp.lstat(destination); if (existing.isLink() || !existing.isReg()) throw new Exception("Unsafe Linux helper file."); replacing = true; if (existing.getSize() == contents.length) { boolean same; try (InputStream installed = sftp.get(destination)) { same = MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(contents), MessageDigest.getInstance("SHA-256").digest(bundleBytes(installed))); } if (same) { if (!"windows".equals(platform)) sftp.chmod(0600, destination); continue; } } } catch (SftpException missing) { if (missing.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) throw missing; }
            // Contents go to a random hidden name in the same directory, set to 0600, and are then
            // renamed onto destination. The finally block's rm fails harmlessly once the rename
            // has moved the file.
            String temporary = directory + "/.upload-" + UUID.randomUUID();
            try { try (InputStream source = new java.io.ByteArrayInputStream(contents)) { sftp.put(source, temporary, ChannelSftp.OVERWRITE); } if (!"windows".equals(platform)) sftp.chmod(0600, temporary); replaceUploaded(sftp, temporary, destination, replacing); }
            finally { try { sftp.rm(temporary); } catch (SftpException ignored) { } }
        }
    }
    /**
     * Reads the whole stream and fails as soon as the total would pass 4,194,304 bytes: with
     * 4,190,000 held, a 16,384-byte read throws. Used both for bundled assets and for files read
     * back for comparison.
     */
    private static byte[] bundleBytes(InputStream input) throws Exception { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[16_384]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 4_194_304) throw new Exception("Invalid Linux helper file."); output.write(buffer, 0, read); } return output.toByteArray(); }
    // Without posix-rename the old file is moved aside first so it can be restored if the replacement fails.
    private static void replaceUploaded(ChannelSftp sftp, String temporary, String destination, boolean replacing) throws Exception { if (!replacing || "1".equals(sftp.getExtension("posix-rename@openssh.com"))) { sftp.rename(temporary, destination); return; } SftpATTRS existing = sftp.lstat(destination); if (existing.isLink() || !existing.isReg()) throw new Exception("Unsafe Linux helper file."); String backup = destination + ".previous-" + UUID.randomUUID(); sftp.rename(destination, backup); try { sftp.rename(temporary, destination); } catch (Exception failure) { try { sftp.rename(backup, destination); } catch (SftpException ignored) { } throw failure; } sftp.rm(backup); }

    /**
     * Sends HostPlatform.prepareScript as UTF-8 text, base64-encoded, on stdin to the command from
     * stdinCommand, and polls every 80 ms for up to 45 s. Success needs exit status 0, no overflow
     * and the ready marker in stdout; every other outcome gives one setup message.
     */
    private void prepareWindows(Session active, String home, String helper, int myGeneration) throws Exception {
        ChannelExec exec = (ChannelExec) active.openChannel("exec");
        BoundedOutput output = new BoundedOutput(), error = new BoundedOutput();
        try {
            exec.setCommand(HostPlatform.stdinCommand());
            exec.setInputStream(new java.io.ByteArrayInputStream(Base64.getEncoder().encode(HostPlatform.prepareScript(home, helper).getBytes(StandardCharsets.UTF_8))));
            exec.setOutputStream(output); exec.setErrStream(error); exec.connect(TIMEOUT);
            long deadline = System.nanoTime() + 45_000_000_000L;
            while (!exec.isClosed()) { checkGeneration(myGeneration); if (System.nanoTime() > deadline) throw new Exception("Windows helper directory setup timed out."); Thread.sleep(80); }
            checkGeneration(myGeneration);
            if (exec.getExitStatus() != 0 || output.overflow || error.overflow || !output.text().contains("POCKET_WORK_UPLOAD_READY")) {
                throw new Exception("Windows could not prepare a private helper folder. Check PowerShell, folder permissions, and junctions.");
            }
        } finally { exec.disconnect(); }
    }
    /**
     * Scans the combined output for lines with the error marker prefix and reads the code field of
     * the JSON after it. Each parseable marker line overwrites code, so the last one decides, and
     * unparseable lines are skipped. A missing or unknown code gives the default message; for
     * example, a code of service_busy gives the wait-and-reconnect message.
     */
    private static Exception startupError(String diagnostic) { String code = ""; for (String line : diagnostic.split("\\r?\\n")) if (line.startsWith("POCKET_WORK_ERROR ")) { try { code = new JSONObject(line.substring(18)).optString("code", ""); } catch (Exception ignored) { } } return new Exception(switch (code) { case "node_missing" -> "Install Node.js 22 or newer on your computer, then reconnect. The phone installs its helper automatically."; case "codex_missing" -> "Install the Codex CLI on your computer and sign in with your API provider, then reconnect."; case "claude_missing" -> "Install Claude Code on your computer and run claude to sign in as this SSH user, then reconnect."; case "windows_setup_failed" -> "Windows helper setup failed. Check Node.js 22+, your selected assistant, PowerShell, and private user-folder access."; case "windows_start_failed" -> "Windows could not keep the helper running. Check PowerShell/CIM access for the SSH account, then reconnect."; case "claude_start_failed" -> "Claude Code could not start. Check its installation and login, and allow registry.npmjs.org for the first SDK setup, then reconnect."; case "codex_start_failed" -> "Codex could not start on your computer. Check its installation and API-provider sign-in, then reconnect."; case "service_busy" -> "The desktop helper is already starting. Wait a moment, then reconnect."; case "service_version" -> "An incompatible Linux helper is running. Follow the Linux setup guide to stop it, then reconnect."; case "state_failed" -> "The desktop helper could not create its private state. Check home-folder access, disk space, and that its folders are not symbolic links."; default -> "The desktop helper could not start. Check Node.js 22+, your selected assistant, and write access to your home folder."; }); }
}
