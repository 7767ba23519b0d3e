/*
 * Runs an RDP connection from one screen: a form stores the host, port, user, domain and an
 * encrypted password, and connect() swaps the form for a full-screen viewer while a worker thread
 * named "rdp" runs the RdpBridge session. Each connection gets a Session that receives frames, the
 * connected notice and the certificate check from the bridge. Every callback hops to the UI thread
 * and acts only if that Session is still the current one, so a closed or replaced session cannot
 * touch the screen. Leaving the viewer always runs stopViewer() before showForm(), since
 * stopViewer() clears the session, cancels the bridge and releases a worker blocked on the trust
 * dialog.
 */
package app.tellalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.tellalix.preview.R;

/**
 * The RDP profile form and, in the same activity, the viewer of one RdpBridge session. The
 * server's TLS certificate is pinned by fingerprint per address and port.
 */
public final class RdpActivity extends Activity {
    /**
     * One preferences file holds the profile keys host, port, user, domain and password, plus one
     * pinned fingerprint per certificate scope, which is why clearing it forgets both.
     */
    private SharedPreferences prefs;
    /**
     * Replaced each time showForm() builds a new form, so they refer to the fields of the form
     * most recently shown.
     */
    private EditText address, port, user, domain, password;
    /**
     * Reassigned by both showForm() and showViewer(), so text set here lands on the label of
     * whichever page was built last.
     */
    private TextView status;
    private ImageView screen;
    private LinearLayout controls;
    /**
     * The open certificate review, kept so stopViewer() can dismiss it; each of its buttons and
     * its cancel listener clear it.
     */
    private AlertDialog trustDialog;
    /** The running session, or null. Callbacks of any other session are dropped. */
    private Session session;
    /**
     * viewing is true from showViewer() until stopViewer(); closed is set in onDestroy() so a
     * review posted afterwards is answered with a refusal instead of opening a dialog.
     */
    private boolean viewing, closed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the password, the fingerprint and the remote desktop out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // MODE_PRIVATE limits the file to this app.
        prefs = getSharedPreferences("rdp_connection_v1", MODE_PRIVATE);
        showForm();
        // On TIRAMISU and later the back gesture reaches back() through the dispatcher;
        // onBackPressed() calls the same method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    private void showForm() {
        // Clears the immersive fullscreen flags that showViewer() set.
        getWindow().getDecorView().setSystemUiVisibility(0);
        RemoteForm form = new RemoteForm(this, "RDP desktop", "Windows Remote Desktop and other RDP servers with TLS security.", this::finish);
        LinearLayout card = form.card("Connection");
        address = form.field(card, "RDP computer address", prefs.getString("host", ""), false, false);
        address.setHint("192.168.1.20 or hostname");
        // Port falls back to 3389 when none is stored.
        port = form.field(card, "RDP port", Integer.toString(prefs.getInt("port", 3389)), true, false);
        user = form.field(card, "Username", prefs.getString("user", ""), false, false);
        domain = form.field(card, "Domain · optional", prefs.getString("domain", ""), false, false);
        // The password field always starts empty; the hint tells whether leaving it blank will use
        // a stored password.
        password = form.field(card, "Password", "", false, true);
        password.setHint(prefs.contains("password") ? "Saved · leave blank to keep" : "Your RDP password");
        form.label(card, "Saved encrypted on this phone. This profile is separate from your VNC and SSH connections.", 13);
        status = form.label(form.content, "The computer’s certificate is shown on first connection for you to verify.", 13);
        form.button(form.content, "Open RDP desktop", this::connect, true);
        form.button(form.content, "Save settings", () -> {
            // save() throws with user-facing text, which is shown as is.
            try { save(); status.setText("RDP connection saved."); } catch (Exception e) { status.setText(e.getMessage()); }
        }, false);
        // On success showForm() rebuilds the fields from the now-empty file, so they reset to
        // blank with port 3389.
        form.button(form.content, "Forget RDP connection", () -> {
            // The file holds only this profile and its pinned certificates.
            if (prefs.edit().clear().commit()) { showForm(); status.setText("Saved RDP connection and trusted certificates removed."); }
        }, false);
        setContentView(form.root);
    }

    /** Validates and stores the profile; returns the password to use (typed, or the saved one). */
    private char[] save() throws Exception {
        // SshPolicy validates host and port; an exception here ends save() before anything is
        // written.
        String host = SshPolicy.host(RemoteForm.text(address));
        int number = SshPolicy.port(RemoteForm.number(port, "RDP port"));
        String secret = password.getText().toString();
        // As on the VNC screen, a saved password never goes to another computer or user.
        if (secret.isEmpty() && (!host.equals(prefs.getString("host", "")) || number != prefs.getInt("port", 3389)
                || !RemoteForm.text(user).equals(prefs.getString("user", ""))))
            throw new Exception("Enter the RDP password when changing the computer or user.");
        // Host, port, user and domain are written on every save; a blank password field leaves the
        // stored password untouched.
        SharedPreferences.Editor edit = prefs.edit().putString("host", host).putInt("port", number)
                .putString("user", RemoteForm.text(user)).putString("domain", RemoteForm.text(domain));
        if (!secret.isEmpty()) edit.putString("password", RemoteSecrets.encrypt(secret));
        // commit() writes synchronously and returns false on failure, which becomes the shown
        // message.
        if (!edit.commit()) throw new Exception("Could not save the RDP connection.");
        // The typed password leaves the field once it is stored.
        password.setText("");
        password.setHint(prefs.contains("password") ? "Saved · leave blank to keep" : "Your RDP password");
        // Returns the typed text, or the stored password decrypted when the field was blank; the
        // caller owns the array and wipes it on failure.
        return (secret.isEmpty() ? RemoteSecrets.decrypt(prefs.getString("password", "")) : secret).toCharArray();
    }

    /**
     * Saves the form, prepares the environment, picks the desktop size and starts the session
     * thread; the viewer is built before the worker starts, so its callbacks find the screen. Taps
     * while already viewing are ignored.
     */
    private void connect() {
        if (viewing) return;
        // Starts as an empty array so the catch block can wipe it even when save() fails.
        char[] secret = new char[0];
        try {
            secret = save();
            RdpEnvironment.prepare(this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The desktop is asked for in landscape, sized to the screen and the memory this app
            // may use.
            int[] size = DesktopSize.fit(Math.max(metrics.widthPixels, metrics.heightPixels),
                    Math.min(metrics.widthPixels, metrics.heightPixels), Runtime.getRuntime().maxMemory());
            // Reads the values save() just committed, so the worker gets exactly the stored
            // profile.
            String host = prefs.getString("host", ""), login = prefs.getString("user", ""), realm = prefs.getString("domain", "");
            int number = prefs.getInt("port", 3389);
            // The pin scope is derived from host and port, so each address and port keeps its own
            // fingerprint.
            Session current = new Session(RdpCertificate.scope(host + ":" + number));
            // From here only this Session's callbacks are accepted.
            session = current;
            showViewer();
            // An effectively final copy for the lambda, since secret is reassigned above.
            char[] chars = secret;
            new Thread(() -> {
                // run blocks for the whole session and returns a result code that message() turns
                // into text.
                int result = current.bridge.run(number, host, login, realm, chars, size[0], size[1]);
                // ended() ignores the result if this session was already stopped or replaced.
                runOnUiThread(() -> ended(current, result));
            }, "rdp").start();
        } catch (Exception e) {
            // On failure the password characters are wiped.
            Arrays.fill(secret, '\0');
            // The form keeps what was typed unless the viewer had already replaced it.
            if (viewing) { stopViewer(); showForm(); }
            status.setText(e.getMessage());
        }
    }

    /**
     * Replaces the form with a black page: the desktop picture fills it, a bottom panel holds the
     * status, a text box with Type, and Close, and a top-right button shows or hides that panel.
     */
    private void showViewer() {
        viewing = true;
        // Keeps the display on while the session runs; stopViewer() clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout page = new FrameLayout(this); page.setBackgroundColor(Color.BLACK);
        screen = new ImageView(this);
        screen.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The picture holds the focus, so hardware keys go to the desktop rather than the text field.
        screen.setFocusable(true); screen.setFocusableInTouchMode(true);
        screen.setOnTouchListener((view, event) -> touch(event));
        page.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(NativeStyle.dp(this, 12), NativeStyle.dp(this, 8), NativeStyle.dp(this, 12), NativeStyle.dp(this, 8));
        controls.setBackgroundColor(0xF018211C);
        // status now points at the viewer's label, so connected() writes here.
        status = new TextView(this); status.setTextColor(NativeStyle.TEXT); status.setText("Connecting to " + prefs.getString("host", "") + "…"); controls.addView(status);
        LinearLayout row = new LinearLayout(this);
        EditText text = new EditText(this); text.setHint("Text to type"); text.setTextColor(NativeStyle.TEXT); text.setSingleLine(true);
        // Keeps autofill from offering saved entries for text bound for the remote desktop.
        text.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Sends the box's text as characters, then empties it.
        row.addView(control("Type", 0, () -> { type(text.getText().toString()); text.setText(""); }));
        // Close stops the session before rebuilding the form; ended() later finds session changed
        // and does nothing.
        row.addView(control("Close", R.drawable.ic_rdp_close, () -> { stopViewer(); showForm(); }));
        controls.addView(row);
        page.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        Button menu = control("Controls", R.drawable.ic_rdp_controls, () -> controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        menu.setContentDescription("Show or hide the RDP controls");
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeStyle.dp(this, 48), Gravity.TOP | Gravity.END);
        int margin = NativeStyle.dp(this, 8); menuParams.setMargins(margin, margin, margin, margin);
        page.addView(menu, menuParams);
        // Focus is requested once the picture is attached to the window.
        setContentView(page); screen.requestFocus();
        // Immersive sticky mode hides the status and navigation bars; showForm() resets these
        // flags to 0.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Builds a styled button; icon 0 means text only.
     */
    private Button control(String label, int icon, Runnable action) {
        Button button = new Button(this); button.setText(label); NativeStyle.button(button, false);
        if (icon != 0) button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /** Maps the touch from the fitted picture to desktop pixels: left button down while touching. */
    private boolean touch(MotionEvent event) {
        Session current = session;
        Bitmap frame = current == null ? null : current.shown;
        // Before the first frame or before layout there is nothing to map, but the touch is still
        // consumed.
        if (frame == null || screen.getWidth() == 0 || screen.getHeight() == 0) return true;
        // FIT_CENTER scales by the smaller ratio and centres the picture. Example: a 1000×500 view
        // and a 1280×720 frame give scale min(0.78125, 0.694) = 0.694, so the picture is 888.9
        // wide with a 55.6 pixel border on each side; a touch at x=500 maps to (500−55.6)/0.694 ≈
        // 640.
        float scale = Math.min(screen.getWidth() / (float) frame.getWidth(), screen.getHeight() / (float) frame.getHeight());
        int x = (int) ((event.getX() - (screen.getWidth() - frame.getWidth() * scale) / 2) / scale);
        int y = (int) ((event.getY() - (screen.getHeight() - frame.getHeight() * scale) / 2) / scale);
        // Touches on the borders clamp to the nearest edge pixel of the desktop.
        x = Math.max(0, Math.min(frame.getWidth() - 1, x)); y = Math.max(0, Math.min(frame.getHeight() - 1, y));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) screen.requestFocus();
        // Button state 1 while down or moving and 0 on up or cancel, so a tap is a press and
        // release at one point and a drag moves with the button held.
        current.bridge.pointer(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : 1, x, y);
        return true;
    }

    /**
     * The loop walks UTF-16 chars, so a character outside the basic plane is sent as two surrogate
     * halves, each one as a pair of unicode calls.
     */
    private void type(String value) {
        Session current = session;
        if (current == null) return;
        for (char c : value.toCharArray()) { current.bridge.unicode(false, c); current.bridge.unicode(true, c); }
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Hardware keys go to the desktop while viewing; back still returns to the form.
        Session current = session;
        // With focus in an EditText, such as the Type box, the field takes the keys;
        // ACTION_MULTIPLE events are left to the system as well.
        if (current == null || event.getKeyCode() == KeyEvent.KEYCODE_BACK || getCurrentFocus() instanceof EditText
                || event.getAction() == KeyEvent.ACTION_MULTIPLE) return super.dispatchKeyEvent(event);
        // Any action other than ACTION_DOWN is sent as a release, using the Android key code.
        current.bridge.key(event.getAction() == KeyEvent.ACTION_DOWN, event.getKeyCode());
        return true;
    }

    /**
     * Only the current session may end the viewer; the result of a closed or replaced one is
     * dropped.
     */
    private void ended(Session current, int result) {
        if (current != session) return;
        stopViewer(); showForm();
        // For code 3 the reason set by the certificate check, such as a changed pin, replaces the
        // general text when there is one.
        status.setText(result == 3 && current.refusal != null ? current.refusal : message(result));
    }

    /**
     * Codes 0 to 4 have fixed texts; any other number is shown in the message.
     */
    private static String message(int result) {
        switch (result) {
            case 0: return "RDP session ended.";
            case 1: return "Could not reach the RDP computer. Check the address, the port and that Remote Desktop is on.";
            case 2: return "The RDP computer did not start a TLS connection. Turn on TLS security for Remote Desktop.";
            case 3: return "The RDP certificate was not trusted, so the connection was cancelled.";
            case 4: return "The RDP computer closed the session.";
            default: return "The RDP connection failed (code " + result + ").";
        }
    }

    /**
     * viewing is cleared and the session dropped first, so late callbacks are ignored. A worker
     * waiting for the certificate answer is released with a refusal.
     */
    private void stopViewer() {
        viewing = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Session current = session; session = null;
        // Releasing the latch lets a worker blocked in certificate() go on; session no longer
        // matches, so it refuses.
        if (current != null) { current.bridge.cancel(); current.answer.countDown(); }
        if (trustDialog != null) { trustDialog.dismiss(); trustDialog = null; }
        // With screen null, late frame callbacks skip drawing.
        screen = null; controls = null;
    }

    private void back() { if (viewing) { stopViewer(); showForm(); } else finish(); }
    @Override public void onBackPressed() { back(); }
    /** Leaving the screen while viewing ends the session and closes the activity. */
    @Override protected void onStop() { if (viewing) { stopViewer(); finish(); } super.onStop(); }
    /**
     * closed keeps any review posted afterwards from opening a dialog on the destroyed activity.
     */
    @Override protected void onDestroy() { closed = true; stopViewer(); super.onDestroy(); }

    /**
     * One connection: it owns the bridge and posts the bridge's callbacks to the UI thread, where
     * they act only while this Session is current.
     */
    private final class Session implements RdpBridge.Listener {
        final String scope;
        /**
         * The bridge reports back to this Session.
         */
        final RdpBridge bridge = new RdpBridge(this);
        /**
         * Counted down by the dialog's buttons or cancel, by review() when it won't show, or by
         * stopViewer().
         */
        final CountDownLatch answer = new CountDownLatch(1);
        /**
         * Written on the UI thread and read by the worker, hence volatile.
         */
        volatile boolean trusted;
        volatile String refusal;
        /**
         * The last frame drawn; touch() maps coordinates against its size.
         */
        volatile Bitmap shown;

        Session(String scope) { this.scope = scope; }

        @Override public void frame(int width, int height, int[] argbPixels) {
            // The bitmap is built on the calling thread; only the swap into the view runs on the
            // UI thread.
            Bitmap frame = Bitmap.createBitmap(argbPixels, width, height, Bitmap.Config.ARGB_8888);
            runOnUiThread(() -> { if (session == this && screen != null) { shown = frame; screen.setImageBitmap(frame); } });
        }

        @Override public void connected() {
            runOnUiThread(() -> { if (session == this && status != null) status.setText("Connected to " + prefs.getString("host", "") + " · tap to click, drag to move."); });
        }

        /** Called on the worker: a pinned certificate passes, a new one waits for the user. */
        @Override public boolean certificate(byte[] der) {
            try {
                RdpCertificate certificate = new RdpCertificate(der);
                String pinned = prefs.getString(scope, "");
                // A fingerprint equal to the pin is accepted without asking.
                if (pinned.equals(certificate.fingerprint)) return true;
                // A different pinned value is refused outright with no prompt to replace it; only
                // forgetting the connection clears the pin.
                if (!pinned.isEmpty()) {
                    refusal = "The RDP computer’s certificate has changed since you trusted it. The connection was refused. If you changed it yourself, forget this connection and verify the new one.";
                    return false;
                }
                // No pin yet: the dialog is posted and this thread blocks until an answer.
                runOnUiThread(() -> review(this, certificate));
                boolean answered;
                // Two minutes without an answer counts as a refusal.
                try { answered = answer.await(2, TimeUnit.MINUTES); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); answered = false; }
                // All three must hold; a Trust tap after Close is thus still refused because the
                // session changed.
                return answered && trusted && session == this;
            } catch (Exception e) {
                // Any error while reading the certificate or the pin refuses it, with the error
                // text as the shown reason.
                refusal = e.getMessage();
                return false;
            }
        }
    }

    /**
     * Runs on the UI thread.
     */
    private void review(Session current, RdpCertificate certificate) {
        // A stale session or a destroyed activity gets its latch released at once, so its worker
        // doesn't wait out the two minutes.
        if (current != session || closed) { current.answer.countDown(); return; }
        trustDialog = new AlertDialog.Builder(this)
                .setTitle("Verify this RDP computer")
                .setMessage(certificate.subject + "\n\nSHA-256\n" + certificate.fingerprint + "\n\nCompare with the computer before trusting it.")
                .setPositiveButton("Trust", (dialog, which) -> {
                    trustDialog = null;
                    // The pin is written before the worker goes on, so the next connection is
                    // checked against it.
                    current.trusted = prefs.edit().putString(current.scope, certificate.fingerprint).commit();
                    current.answer.countDown();
                })
                .setNegativeButton("Cancel", (dialog, which) -> { trustDialog = null; current.answer.countDown(); })
                .setOnCancelListener(dialog -> { trustDialog = null; current.answer.countDown(); })
                .create();
        trustDialog.show();
        // The dialog has its own window, so FLAG_SECURE is set on it as well.
        trustDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
