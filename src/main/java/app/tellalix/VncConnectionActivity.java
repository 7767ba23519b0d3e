/*
 * An Android screen that collects VNC settings for either an SSH-tunnelled or a direct connection,
 * stores them in private preferences, and hands a ready VncTransport to RemoteDesktopActivity.
 * connect calls save, which validates every field and returns a tunnel config only in SSH mode.
 * Direct mode opens the viewer at once. SSH mode runs DesktopTunnelConnection.connect on a single
 * worker thread and posts the result back to the UI thread, where a needsTrust result shows a
 * fingerprint dialog whose approval stores the fingerprint and restarts the attempt. The busy,
 * stopped, destroyed and handedOff flags, together with the tunnel reference and its generation,
 * decide whether a late result is used, dropped or torn down.
 */
package app.tellalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class VncConnectionActivity extends Activity {
    private SharedPreferences prefs;
    /**
     * A single thread runs the SSH attempts one at a time, off the UI thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * connect replaces this with a new instance for each SSH attempt, and callbacks compare
     * against this field to tell whether their attempt is still the current one.
     */
    private DesktopTunnelConnection tunnel = new DesktopTunnelConnection();
    private RemoteForm form;
    private RadioGroup modes;
    private TextView addressLabel, status, pin;
    private EditText address, vncPort, host, user, sshPort, password, aliveSeconds, aliveCount;
    private LinearLayout sshFields;
    private AlertDialog trustDialog;
    /**
     * busy blocks repeated connects while an SSH attempt or trust dialog is pending; handedOff is
     * true once a transport has been passed to the desktop screen, so onStop leaves the tunnel up
     * for it.
     */
    private boolean busy, stopped, destroyed, handedOff;
    /**
     * These ids are generated at runtime and are the only way throughSsh tells which radio button
     * is checked.
     */
    private int secureId, directId;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps this screen, which shows credentials and fingerprints, out of
        // screenshots and the recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        prefs = getSharedPreferences("vnc_connection_v1", MODE_PRIVATE);
        form = new RemoteForm(this, "VNC desktop",
                "TigerVNC, x11vnc, wayvnc and other standard VNC servers.", this::finish);
        LinearLayout target = form.card("Connection");
        modes = new RadioGroup(this);
        RadioButton ssh = new RadioButton(this);
        secureId = View.generateViewId();
        ssh.setId(secureId);
        ssh.setText("Through SSH · encrypted");
        ssh.setTextColor(NativeStyle.TEXT);
        ssh.setMinHeight(form.dp(48));
        modes.addView(ssh);
        RadioButton direct = new RadioButton(this);
        directId = View.generateViewId();
        direct.setId(directId);
        direct.setText("Direct · trusted LAN or VPN");
        direct.setTextColor(NativeStyle.TEXT);
        direct.setMinHeight(form.dp(48));
        modes.addView(direct);
        target.addView(modes);
        form.controls.add(ssh);
        form.controls.add(direct);
        boolean throughSsh = prefs.getBoolean("throughSsh", true);
        modes.check(throughSsh ? secureId : directId);
        addressLabel = form.label(target, "", 13);
        address = form.field(target, "VNC server address", prefs.getString(
                throughSsh ? "sshTarget" : "directHost", throughSsh ? "127.0.0.1" : ""), false, false);
        address.setHint("192.168.1.20 or hostname");
        vncPort = form.field(target, "VNC port", Integer.toString(prefs.getInt(
                throughSsh ? "sshVncPort" : "directVncPort", 5900)), true, false);
        form.label(target,
                "Use the server’s TCP port: commonly 5900 or 5901. The VNC password is requested when connecting.",
                13);
        sshFields = form.card("SSH connection");
        host = form.field(sshFields, "SSH computer address", prefs.getString("host", ""), false, false);
        user = form.field(sshFields, "SSH username", prefs.getString("user", ""), false, false);
        sshPort = form.field(sshFields, "SSH port",
                Integer.toString(prefs.getInt("sshPort", 22)), true, false);
        // The password field always starts empty; the hint only tells whether an encrypted
        // password is already stored.
        password = form.field(sshFields, "SSH password", "", false, true);
        password.setHint(prefs.contains("password") ? "Saved · leave blank to keep" : "Your SSH password");
        form.label(sshFields,
                "Saved encrypted on this phone. This connection is separate from your AI and RDP profiles.", 13);
        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setVisibility(View.GONE);
        // The keepalive and fingerprint rows start hidden, and each press of this button flips
        // their visibility.
        form.button(sshFields, "Keepalive & fingerprint",
                () -> detail.setVisibility(detail.getVisibility() == View.GONE ? View.VISIBLE : View.GONE), false);
        sshFields.addView(detail);
        aliveSeconds = form.field(detail, "Keepalive interval · seconds",
                Integer.toString(prefs.getInt("aliveSeconds", 30)), true, false);
        aliveCount = form.field(detail, "Missed keepalives",
                Integer.toString(prefs.getInt("aliveCount", 3)), true, false);
        pin = form.label(detail, prefs.getString("fingerprint", "Verify the computer fingerprint on first connection."), 12);
        // Switching modes reloads address and port from the other mode's saved keys, so unsaved
        // edits in those two fields are lost.
        modes.setOnCheckedChangeListener((group, checked) -> {
            boolean next = checked == secureId;
            address.setText(prefs.getString(next ? "sshTarget" : "directHost", next ? "127.0.0.1" : ""));
            vncPort.setText(Integer.toString(prefs.getInt(next ? "sshVncPort" : "directVncPort", 5900)));
            showMode();
        });
        showMode();
        status = form.label(form.content,
                "No AI helper needed. The viewer opens in landscape and closes when you leave or lock the phone.", 13);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.button(form.content, "Open VNC desktop", this::connect, true);
        form.button(form.content, "Save settings", () -> {
            try { save(); status.setText("VNC connection saved."); } catch (Exception ex) { error(ex); }
        }, false);
        form.button(form.content, "Forget VNC connection", () -> new AlertDialog.Builder(this)
                .setTitle("Forget VNC connection?")
                .setMessage("Remove only the saved VNC profile and its SSH password.")
                .setPositiveButton("Forget", (d, w) -> {
                    // Disconnecting first ensures no tunnel outlives the profile. The synchronous
                    // commit empties the whole preference file, including the fingerprint and
                    // encrypted password, before recreate rebuilds the screen with defaults.
                    tunnel.disconnect();
                    prefs.edit().clear().commit();
                    recreate();
                })
                .setNegativeButton("Cancel", null)
                .show(), false);
        setContentView(form.root);
        // On Android 13 and later, back gestures are routed through the dispatcher to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }

    private boolean throughSsh() {
        return modes.getCheckedRadioButtonId() == secureId;
    }

    private void showMode() {
        boolean ssh = throughSsh();
        sshFields.setVisibility(ssh ? View.VISIBLE : View.GONE);
        addressLabel.setText(ssh
                ? "The VNC address is reached from the SSH computer."
                : "Classic VNC is not encrypted. Use your trusted LAN or VPN, or choose SSH.");
    }

    /**
     * Validates through SshPolicy and RemoteForm before anything is written, so a bad field throws
     * and saves nothing. All keys go into one editor and one commit. Returns null in direct mode
     * and a tunnel config in SSH mode.
     */
    private DesktopTunnelConnection.Config save() throws Exception {
        String targetHost = SshPolicy.host(RemoteForm.text(address));
        int targetPort = SshPolicy.port(RemoteForm.number(vncPort, "VNC port"));
        boolean ssh = throughSsh();
        SharedPreferences.Editor edit = prefs.edit()
                .putBoolean("throughSsh", ssh)
                .putString(ssh ? "sshTarget" : "directHost", targetHost)
                .putInt(ssh ? "sshVncPort" : "directVncPort", targetPort);
        DesktopTunnelConnection.Config config = null;
        if (ssh) {
            String nextHost = SshPolicy.host(RemoteForm.text(host));
            String nextUser = SshPolicy.desktopUser(RemoteForm.text(user));
            int nextPort = SshPolicy.port(RemoteForm.number(sshPort, "SSH port"));
            // Any difference from the stored computer counts as a new computer. For example, a
            // stored port of 22 and a typed 2222 give changed = true: a password is then required,
            // an empty fingerprint goes into the config, and the stored fingerprint is removed, so
            // the new computer has to be verified again.
            boolean changed = !nextHost.equals(prefs.getString("host", ""))
                    || !nextUser.equals(prefs.getString("user", ""))
                    || nextPort != prefs.getInt("sshPort", 22);
            String secret = password.getText().toString();
            if (changed && secret.isEmpty()) throw new Exception("Enter the SSH password when changing the computer or user.");
            // A blank password field means the stored encrypted password is decrypted and reused.
            String login = secret.isEmpty() ? RemoteSecrets.decrypt(prefs.getString("password", "")) : secret;
            config = new DesktopTunnelConnection.Config(nextHost, nextPort, nextUser, login,
                    changed ? "" : prefs.getString("fingerprint", ""), targetHost, targetPort, 0,
                    RemoteForm.number(aliveSeconds, "keepalive interval"),
                    RemoteForm.number(aliveCount, "missed keepalives"));
            edit.putString("host", nextHost).putString("user", nextUser)
                .putInt("sshPort", nextPort)
                .putInt("aliveSeconds", config.aliveSeconds)
                .putInt("aliveCount", config.aliveCount);
            if (!secret.isEmpty()) edit.putString("password", RemoteSecrets.encrypt(secret));
            if (changed) edit.remove("fingerprint");
        }
        // commit is synchronous and returns false when the write fails, which is reported as an
        // error here.
        if (!edit.commit()) throw new Exception("Could not save the VNC connection.");
        // The typed password is cleared once it is stored, and the hint and fingerprint label are
        // refreshed from what was actually committed.
        password.setText("");
        password.setHint(prefs.contains("password") ? "Saved · leave blank to keep" : "Your SSH password");
        pin.setText(prefs.getString("fingerprint", "Verify the computer fingerprint on first connection."));
        return config;
    }

    private void connect() {
        // Ignores presses while an SSH attempt or trust dialog is pending.
        if (busy) return;
        try {
            DesktopTunnelConnection.Config config = save();
            if (config == null) {
                // Direct mode needs no worker thread; the transport validates host and port and is
                // handed off right away.
                open(VncTransport.direct(RemoteForm.text(address), RemoteForm.number(vncPort, "VNC port")));
                return;
            }
            // A fresh tunnel object lets callbacks from any earlier attempt see that they are
            // stale.
            tunnel = new DesktopTunnelConnection();
            setBusy(true);
            start(config);
        } catch (Exception ex) {
            error(ex);
        }
    }

    private void start(DesktopTunnelConnection.Config config) {
        // The tunnel and its generation are captured now, so the callback can later detect that
        // the attempt was replaced or its tunnel reset.
        DesktopTunnelConnection current = tunnel;
        int generation = current.generation();
        status.setText("Connecting to SSH…");
        worker.execute(() -> {
            try {
                JSONObject result = current.connect(config, generation);
                runOnUiThread(() -> {
                    if (current != tunnel || generation != current.generation()) return;
                    // The screen was left while the attempt ran, so the new SSH session is closed
                    // instead of being opened.
                    if (stopped || destroyed) {
                        current.disconnect();
                        setBusy(false);
                        return;
                    }
                    try {
                        // busy stays true while the trust dialog is open, and is cleared only by
                        // trust, cancel or failure.
                        if (result.optBoolean("needsTrust")) review(config, result);
                        else {
                            open(VncTransport.tunnel(current, result.getString("identity")));
                            setBusy(false);
                        }
                    } catch (Exception ex) {
                        current.disconnect();
                        setBusy(false);
                        error(ex);
                    }
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    // A failure is reported only for the current attempt of a live activity. If
                    // the screen was stopped, onStop has already written its own status, so the
                    // error text is suppressed.
                    if (current == tunnel && generation == current.generation() && !destroyed) {
                        setBusy(false);
                        if (!stopped) error(ex);
                    }
                });
            }
        });
    }

    private void open(VncTransport transport) throws Exception {
        // offer keeps the transport and returns a handle that the desktop screen uses to claim it
        // through the intent extra.
        String handle = RemoteDesktopActivity.offer(transport);
        // This is set before startActivity because the launch stops this screen, and onStop must
        // then leave the tunnel open for the viewer.
        handedOff = true;
        try {
            startActivity(new Intent(this, RemoteDesktopActivity.class).putExtra("offer", handle));
            status.setText("VNC desktop opened.");
        } catch (Exception e) {
            handedOff = false;
            // Closing a tunnel-based transport also disconnects its tunnel, so a failed launch
            // leaves no session behind.
            transport.close();
            throw e;
        }
    }

    private void review(DesktopTunnelConnection.Config config, JSONObject result) throws Exception {
        trustDialog = new AlertDialog.Builder(this)
                .setTitle("Verify this SSH computer")
                .setMessage(config.user + "@" + config.host + ":" + config.sshPort + "\n\n"
                        + result.getString("algorithm") + "\n" + result.getString("fingerprint")
                        + "\n\nCompare with the computer before trusting it.")
                .setPositiveButton("Trust and connect", (dialog, which) -> {
                    trustDialog = null;
                    try {
                        // The fingerprint returned by trust is committed and then fed into a new
                        // config, so the repeated start on the same tunnel presents a known
                        // fingerprint. busy stays true across the restart.
                        String fingerprint = tunnel.trust(result.getString("challenge"), config.tuple);
                        if (!prefs.edit().putString("fingerprint", fingerprint).commit())
                            throw new Exception("Could not save the fingerprint.");
                        pin.setText(fingerprint);
                        start(new DesktopTunnelConnection.Config(config.host, config.sshPort,
                                config.user, config.password, fingerprint, config.targetHost,
                                config.targetPort, 0, config.aliveSeconds, config.aliveCount));
                    } catch (Exception ex) {
                        tunnel.disconnect();
                        setBusy(false);
                        error(ex);
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> cancel())
                .setOnCancelListener(dialog -> cancel())
                .create();
        trustDialog.show();
        // The dialog has its own window, which shows the fingerprint, so it needs FLAG_SECURE as
        // well.
        trustDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void cancel() {
        trustDialog = null;
        tunnel.disconnect();
        setBusy(false);
        status.setText("Connection cancelled before SSH sign-in.");
    }

    private void setBusy(boolean value) {
        busy = value;
        // form is checked in case setBusy runs before onCreate has built the form.
        if (form != null) form.busy(value);
    }

    private void error(Exception ex) {
        // Validation exceptions carry user-facing messages; a generic message covers exceptions
        // that have none.
        status.setText(ex.getMessage() == null ? "Could not open the VNC connection." : ex.getMessage());
    }

    @Override protected void onResume() {
        super.onResume();
        stopped = false;
        // Resuming after a handoff means the viewer has returned, so the tunnel it used is torn
        // down here.
        if (handedOff) {
            handedOff = false;
            tunnel.disconnect();
            status.setText("Session closed. Your VNC profile is ready to reconnect.");
        }
    }

    @Override protected void onStop() {
        stopped = true;
        // Without a handoff, leaving the screen ends the pending attempt and closes any trust
        // dialog, because its result would be dropped anyway.
        if (!handedOff) {
            tunnel.disconnect();
            if (trustDialog != null) {
                trustDialog.dismiss();
                trustDialog = null;
            }
            // The stopped attempt's own result is dropped, so the status says it ended.
            if (busy) status.setText("Connection cancelled when you left this screen.");
            setBusy(false);
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        destroyed = true;
        // After a handoff the viewer owns the transport, whose close disconnects the tunnel.
        if (!handedOff) tunnel.disconnect();
        // shutdownNow interrupts an attempt that is still running.
        worker.shutdownNow();
        super.onDestroy();
    }
}
