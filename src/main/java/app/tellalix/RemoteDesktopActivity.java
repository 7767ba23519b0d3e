/*
 * Shows a remote desktop over VNC and forwards touch and key input to it. A caller registers a
 * transport with offer, gets back a one-time token, and starts this activity with that token in
 * the "offer" extra. onCreate claims the offer and runs connect on the reader thread. connect
 * opens the transport, runs the RFB handshake (asking for a password on the UI thread when the
 * handshake calls back), then loops reading messages that paint frames into the Screen view.
 * Touch, key, button and dialog input all go through command, which runs them in order on the
 * controls executor. The shared closed flag, set once by closeConnection from onStop or onDestroy,
 * stops every thread's work.
 */
package app.tellalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RemoteDesktopActivity extends Activity {
    /**
     * One unit of input work, run on the controls thread against whichever protocol is current
     * when it runs, not when it was queued.
     */
    interface Command { void run(RfbProtocol protocol) throws Exception; }
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Only the first failure is shown, so the reader's error from a transport closed after it does
     * not replace it.
     */
    private final AtomicBoolean failed = new AtomicBoolean();
    /**
     * Counts commands queued but not yet finished on the controls executor, so command can cap the
     * backlog at 256.
     */
    private final AtomicInteger queuedCommands = new AtomicInteger();
    /**
     * Maps an Android key code to the keysym sent on its KeyDown, so the KeyUp releases the same
     * symbol even if modifiers changed in between; key repeats also reuse the stored symbol.
     */
    private final SparseIntArray physicalKeys = new SparseIntArray();
    /**
     * Single thread that owns the blocking connect loop: handshake, then reading server messages.
     */
    private final ExecutorService reader = Executors.newSingleThreadExecutor();
    /**
     * Single thread that runs input commands in submission order and also fires the handshake
     * timeout.
     */
    private final ScheduledExecutorService controls = Executors.newSingleThreadScheduledExecutor();
    private Screen screen;
    private LinearLayout controlPanel;
    private TextView status;
    private AlertDialog passwordDialog;
    /**
     * Latch of the password prompt in progress, kept so closeConnection can release the waiting
     * reader thread at once.
     */
    private volatile CountDownLatch passwordWait;
    /**
     * Pending 30-second handshake deadline, or null when none is armed.
     */
    private volatile ScheduledFuture<?> handshakeTimeout;
    /**
     * When set, the next single-finger gesture uses button mask 4 instead of 1; the next such
     * gesture's ACTION_UP clears it.
     */
    private boolean rightClick;
    /**
     * Set by the timeout task so connect can tell a deadline close apart from other transport
     * errors.
     */
    private volatile boolean timedOut;

    /**
     * At most one offer waits to be claimed; access goes through the synchronized static methods.
     */
    private static Offer pendingOffer;

    /**
     * Builds a transport that tunnels VNC through an existing SSH connection and registers it.
     * VncTransport.forwarded receives a lambda that opens the SSH desktop channel for this address
     * and port; it adapts that channel's streams and close to ForwardedChannel.
     */
    static synchronized String offer(SshConnection connection, String address,
            int port) throws Exception {
        connection.endpoint(address);
        // Only the 5900–5999 range is accepted here; any other port is rejected before a transport
        // exists.
        if (port < 5900 || port > 5999)
            throw new Exception("Choose a detected VNC port from 5900 to 5999, or use the independent VNC connection.");
        return offer(VncTransport.forwarded(() -> {
            SshConnection.DesktopChannel channel = connection.openDesktop(address, port);
            return new VncTransport.ForwardedChannel() {
                @Override public java.io.InputStream input() { return channel.input; }
                @Override public java.io.OutputStream output() { return channel.output; }
                @Override public void close() { channel.close(); }
            };
        }));
    }

    /** Register one brokered byte channel and return a short-lived activity token. */
    static synchronized String offer(VncTransport transport) {
        // A newer offer replaces an unclaimed one, and the old transport is closed so its tunnel
        // is not left open.
        if (pendingOffer != null) pendingOffer.transport.close();
        pendingOffer = new Offer(transport);
        return pendingOffer.token;
    }

    /**
     * Claims the pending offer once. A null or mismatched token returns null and leaves the offer
     * in place. A matching token always clears the slot, even when the offer turns out to be too
     * old.
     */
    private static synchronized Offer take(String token) {
        Offer offer = pendingOffer;
        if (offer == null || !offer.token.equals(token)) return null;
        pendingOffer = null;
        // A lost platform intent must not leave an authenticated tunnel held forever.
        if (System.nanoTime() - offer.created >= TimeUnit.SECONDS.toNanos(30)) {
            offer.transport.close();
            return null;
        }
        return offer;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display awake during the session. FLAG_SECURE keeps the remote screen out of
        // screenshots and the recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_SECURE);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(android.graphics.Color.BLACK);
        // Pads the root so the view and controls sit clear of the cutout and keyboard. On R and
        // later only the cutout and IME insets count, so immersive mode can still use the space of
        // the hidden system bars.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = windowInsets.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else view.setPadding(windowInsets.getSystemWindowInsetLeft(),
                    windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(),
                    windowInsets.getSystemWindowInsetBottom());
            return windowInsets;
        });
        screen = new Screen(this);
        root.addView(screen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        controlPanel = new LinearLayout(this);
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        controlPanel.setPadding(12, 8, 12, 8);
        controlPanel.setBackgroundColor(0xf018211c);
        status = new TextView(this);
        status.setTextColor(android.graphics.Color.WHITE);
        status.setTextSize(14);
        status.setPadding(12, 8, 12, 8);
        status.setText("Connecting to the VNC display…");
        controlPanel.addView(status);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        LinearLayout row = new LinearLayout(this);
        addButton(row, "Close", this::finish);
        addButton(row, "Fit", () -> screen.fit());
        addButton(row, "Text", this::typeText);
        addButton(row, "Keys", this::keys);
        addButton(row, "Right click", () -> { rightClick = true; controlPanel.setVisibility(View.GONE); });
        addButton(row, "Scroll ↑", () -> wheel(8));
        addButton(row, "Scroll ↓", () -> wheel(16));
        addButton(row, "Hide", () -> controlPanel.setVisibility(View.GONE));
        scroller.addView(row);
        controlPanel.addView(scroller);
        root.addView(controlPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        Button menu = new Button(this);
        menu.setText("☰");
        menu.setContentDescription("Show or hide VNC controls");
        NativeStyle.button(menu, false);
        menu.setOnClickListener(view -> controlPanel.setVisibility(controlPanel.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(NativeStyle.dp(this, 52),
                NativeStyle.dp(this, 48), Gravity.TOP | Gravity.END);
        menuParams.setMargins(8, 8, 8, 8);
        root.addView(menu, menuParams);
        setContentView(root);
        immersive();
        // On Tiramisu and later, the back gesture ends the activity, which in turn closes the
        // connection through onStop and onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
        // A missing, reused or expired token leaves the viewer on an expiry message with no
        // connection started.
        Offer offer = take(getIntent().getStringExtra("offer"));
        if (offer == null) {
            status.setText("This desktop connection expired. Close and open VNC desktop again.");
            return;
        }
        // channel is stored before the reader starts, so the timeout, command overflow and
        // closeConnection can close the transport even while open() or the handshake is blocked.
        channel = offer.transport;
        reader.execute(() -> connect(offer));
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lets a swipe show them only
     * for a moment.
     */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
    /**
     * The system can bring the bars back while the window loses focus, for example under a dialog,
     * so immersive mode is reapplied when focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }
    private void addButton(LinearLayout row, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        NativeStyle.button(button, false);
        button.setOnClickListener(view -> action.run());
        row.addView(button);
    }

    private volatile VncTransport channel;

    /**
     * Runs on the reader thread for the whole session. Every exit path ends in the finally block.
     * There the transport is closed unless closeConnection has already taken over closing it.
     */
    private void connect(Offer offer) {
        try {
            VncTransport transport = offer.transport;
            transport.open();
            if (closed.get()) {
                transport.close();
                return;
            }
            // The pixel budget handed to RfbProtocol is the heap still obtainable: maxMemory minus
            // what is allocated plus what is free within that. Frames that arrive after close are
            // dropped before they reach the view.
            RfbProtocol protocol = new RfbProtocol(transport.input(), transport.output(),
                    (width, height, pixels) -> { if (!closed.get()) screen.updateFrame(width, height, pixels); },
                    RfbProtocol.memoryPixelLimit(Runtime.getRuntime().maxMemory()
                            - Runtime.getRuntime().totalMemory()
                            + Runtime.getRuntime().freeMemory()));
            // The deadline covers only server I/O. askPassword pauses it while the user types and
            // re-arms it afterwards.
            armTimeout();
            protocol.handshake(this::askPassword);
            cancelTimeout();
            if (closed.get()) return; // Disconnect won while the handshake unwound.
            // protocol is published only after the handshake succeeds. Until then command, key
            // handling and touch all see null and ignore input.
            this.protocol = protocol;
            runOnUiThread(() -> {
                status.setText(transport.label() + " · Tap to click, drag to move. Two fingers pan; pinch zooms.");
                controlPanel.setVisibility(View.GONE);
            });
            // Each time readMessage reports true, the loop waits 80 ms and then asks for an
            // incremental update. This caps the request rate at about 12 per second. A false
            // result loops straight back to reading.
            while (!closed.get()) {
                if (!protocol.readMessage()) continue;
                Thread.sleep(80);
                protocol.requestUpdate(true);
            }
        } catch (OutOfMemoryError error) {
            fail("The remote display needs more memory than this phone has. Lower the Linux display resolution and reconnect.");
        } catch (Exception exception) {
            if (!closed.get()) {
                // After the deadline has closed the transport, the resulting I/O exception text is
                // replaced by a message about the server setup. A null or empty message falls back
                // to a generic reconnect prompt.
                String message = timedOut
                        ? "The VNC server did not finish connecting. Check its desktop sharing settings."
                        : exception.getMessage();
                fail(message == null || message.isEmpty() ? "The remote desktop connection closed. Reconnect to Linux and try again." : message);
            }
        } finally {
            cancelTimeout();
            // Reads the shared field rather than the local transport, because both refer to the
            // same object set in onCreate.
            VncTransport transport = channel;
            if (!closed.get() && transport != null) transport.close();
        }
    }

    private volatile RfbProtocol protocol;

    /** Closes the transport if the handshake does not finish within 30 seconds. */
    private void armTimeout() {
        // Arming is skipped after close. Scheduling on a shut-down executor is rejected, and that
        // case is ignored because closeConnection has already closed the transport.
        if (closed.get()) return;
        try {
            // When it fires, the task marks the timeout and closes the transport. That makes the
            // blocked handshake read on the reader thread fail into connect's catch block.
            handshakeTimeout = controls.schedule(() -> {
                timedOut = true;
                VncTransport transport = channel;
                if (transport != null) transport.close();
            }, 30, TimeUnit.SECONDS);
        } catch (RejectedExecutionException ignored) { }
    }

    private void cancelTimeout() {
        ScheduledFuture<?> timeout = handshakeTimeout;
        if (timeout != null) timeout.cancel(false);
        handshakeTimeout = null;
    }

    /**
     * Called by the handshake on the reader thread, and blocks it for up to two minutes while the
     * UI thread shows the prompt. It returns the typed characters, or null on timeout, interrupt
     * or close.
     */
    private char[] askPassword() throws Exception {
        // The handshake deadline must not expire while the user is reading the dialog.
        cancelTimeout();
        CountDownLatch latch = new CountDownLatch(1);
        passwordWait = latch;
        AtomicBoolean waiting = new AtomicBoolean(true);
        // One-slot holder shared by the UI lambda and this thread. Locking on it together with the
        // waiting flag decides, in one step, whether a submitted password is handed over or wiped.
        char[][] password = new char[1][];
        runOnUiThread(() -> {
            if (closed.get()) { latch.countDown(); return; }
            EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Caps input at 8 characters, matching the length limit the dialog text gives for
            // classic VNC passwords.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            input.setHint("VNC password");
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            passwordDialog = new AlertDialog.Builder(this)
                    .setTitle("Remote desktop password")
                    .setMessage("Use your VNC password. It may differ from SSH. Classic VNC uses up to 8 characters. This password is used once and is not saved.")
                    .setView(input)
                    .setPositiveButton("Connect", (dialog, which) -> {
                        char[] value = new char[input.length()];
                        input.getText().getChars(0, input.length(), value, 0);
                        input.setText("");
                        // Never let a submitted secret exist after this wait has timed out
                        // or disconnected and no thread will clear it.
                        synchronized (password) {
                            if (waiting.get()) password[0] = value;
                            else Arrays.fill(value, '\0');
                        }
                        latch.countDown();
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> {
                        input.setText("");
                        latch.countDown();
                    })
                    .setOnCancelListener(dialog -> {
                        input.setText("");
                        latch.countDown();
                    })
                    .create();
            passwordDialog.show();
            if (passwordDialog.getWindow() != null) passwordDialog.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
        });
        boolean answered;
        // An interrupt counts as no answer, and the interrupt flag is restored for the code above.
        try { answered = latch.await(2, TimeUnit.MINUTES); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); answered = false; }
        passwordWait = null;
        // The dialog is dismissed on the UI thread whether the wait ended by answer, timeout or
        // close.
        runOnUiThread(() -> {
            if (passwordDialog != null) { passwordDialog.dismiss(); passwordDialog = null; }
        });
        synchronized (password) {
            waiting.set(false);
            // After a timeout or close, any password that did arrive is zeroed and null is
            // returned. Cancel leaves the slot null, so it returns null after re-arming the
            // deadline.
            if (!answered || closed.get()) {
                if (password[0] != null) Arrays.fill(password[0], '\0');
                return null;
            }
            // The connection re-enters the bounded wait related to server I/O here,
            // not this user-controlled dialog wait.
            armTimeout();
            return password[0];
        }
    }

    /**
     * Shows only the first failure, and none after close. Clearing protocol makes command drop any
     * further input at once.
     */
    private void fail(String message) {
        if (closed.get() || !failed.compareAndSet(false, true)) return;
        protocol = null; // Late authenticated traffic must not outlive the failed peer.
        runOnUiThread(() -> {
            if (closed.get()) return;
            // Long server or exception messages are cut to 500 characters so they do not flood the
            // status area.
            status.setText(message.substring(0, Math.min(500, message.length())));
            controlPanel.setVisibility(View.VISIBLE);
        });
    }

    /** Preserve input order, but never let a stalled server grow an unbounded backlog. */
    private void command(Command command) {
        if (closed.get() || protocol == null) return;
        // The counter is taken before submitting. The 257th outstanding command undoes its own
        // increment, fails the session and closes the transport instead of queueing.
        if (queuedCommands.incrementAndGet() > 256) {
            queuedCommands.decrementAndGet();
            // The remote peer is too slow to accept the local input stream. Close immediately
            // rather than retaining an unbounded and misleading replay backlog.
            fail("The desktop link is too slow to accept input. Close the viewer and reconnect.");
            VncTransport transport = channel;
            if (transport != null) transport.close();
            return;
        }
        // Any command error is treated as a dead link: the session fails and the transport closes.
        // The counter is released in finally, or at once if the executor has already been shut
        // down.
        try { controls.execute(() -> {
            try {
                RfbProtocol target = protocol;
                if (!closed.get() && target != null) command.run(target);
            } catch (Exception exception) {
                fail("The remote desktop connection closed. Close the viewer and reconnect.");
                VncTransport transport = channel;
                if (transport != null) transport.close();
            } finally { queuedCommands.decrementAndGet(); }
        }); } catch (RejectedExecutionException ignored) { queuedCommands.decrementAndGet(); }
    }
    private void pointer(int mask, int x, int y) { command(p -> p.pointer(mask, x, y)); }
    /**
     * Captures the pointer position on the UI thread. It then sends a press and release of the
     * wheel mask there, so each tap is one scroll step.
     */
    private void wheel(int mask) {
        int x = screen.pointerX, y = screen.pointerY;
        command(p -> { p.pointer(mask, x, y); p.pointer(0, x, y); });
    }
    /**
     * Presses keys in the given order and releases them in reverse. For example, Ctrl+Alt+Delete
     * presses 0xffe3, 0xffe9, 0xffff and releases 0xffff, 0xffe9, 0xffe3, so modifiers stay held
     * around the final key.
     */
    private void press(int... keys) {
        command(p -> { for (int key : keys) p.key(true, key);
            for (int i = keys.length - 1; i >= 0; i--) p.key(false, keys[i]); });
    }
    private void keys() {
        String[] labels = {"Enter", "Tab", "Backspace", "Escape", "↑", "↓", "←", "→",
                "Home", "End", "Page up", "Page down", "Ctrl+C", "Ctrl+V", "Ctrl+S", "Alt+Tab", "Ctrl+Alt+Delete"};
        // Each row lists the keysyms for the label at the same index; setItems' which selects
        // both.
        int[][] keys = {{0xff0d},{0xff09},{0xff08},{0xff1b},{0xff52},{0xff54},{0xff51},{0xff53},
                {0xff50},{0xff57},{0xff55},{0xff56},{0xffe3,0x63},{0xffe3,0x76},{0xffe3,0x73},
                {0xffe9,0xff09},{0xffe3,0xffe9,0xffff}};
        new AlertDialog.Builder(this).setTitle("Send a key or shortcut")
                .setItems(labels, (dialog, which) -> press(keys[which]))
                .setNegativeButton("Cancel", null).show();
    }
    /**
     * Sends text as one queued command, so a long paste counts once against the 256 limit. The
     * loop walks whole code points, so a surrogate pair advances i by two. Characters with no
     * keysym (0) are skipped, and the loop stops part-way if the viewer closes.
     */
    private void typeText() {
        if (protocol == null) return;
        EditText input = new EditText(this);
        input.setHint("Text to type on Linux");
        input.setMinLines(3);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Bound the queued work for a multi-paragraph transfer without truncating ordinary text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Type on Linux").setView(input)
                .setPositiveButton("Send text", (d, w) -> {
                    String text = input.getText().toString();
                    input.setText("");
                    command(p -> {
                        for (int i = 0; i < text.length() && !closed.get(); ) {
                            int codePoint = text.codePointAt(i);
                            i += Character.charCount(codePoint);
                            int keysym = RfbProtocol.unicodeKeysym(codePoint);
                            if (keysym == 0) continue;
                            p.key(true, keysym);
                            p.key(false, keysym);
                        }
                    });
                })
                .setNegativeButton("Cancel", (d, w) -> input.setText(""))
                .create();
        dialog.show();
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Named navigation, editing and modifier keys map to fixed X keysyms. Every other key is
     * mapped from its Unicode character. While Ctrl or Alt is held, the character is read without
     * meta state, so Ctrl+C yields the plain 'c' keysym rather than a control character.
     */
    private static int keySym(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_NUMPAD_ENTER: return 0xff0d;
            case KeyEvent.KEYCODE_DEL: return 0xff08;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0xffff;
            case KeyEvent.KEYCODE_TAB: return 0xff09;
            case KeyEvent.KEYCODE_ESCAPE: return 0xff1b;
            case KeyEvent.KEYCODE_DPAD_UP: return 0xff52;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0xff54;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0xff51;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0xff53;
            case KeyEvent.KEYCODE_MOVE_HOME: return 0xff50;
            case KeyEvent.KEYCODE_MOVE_END: return 0xff57;
            case KeyEvent.KEYCODE_PAGE_UP: return 0xff55;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 0xff56;
            case KeyEvent.KEYCODE_CTRL_LEFT: return 0xffe3;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xffe4;
            case KeyEvent.KEYCODE_ALT_LEFT: return 0xffe9;
            case KeyEvent.KEYCODE_ALT_RIGHT: return 0xffea;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xffe1;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xffe2;
            case KeyEvent.KEYCODE_META_LEFT: return 0xffeb;
            case KeyEvent.KEYCODE_META_RIGHT: return 0xffec;
            default: return RfbProtocol.unicodeKeysym(event.getUnicodeChar(
                    event.isCtrlPressed() || event.isAltPressed() ? 0 : event.getMetaState()));
        }
    }
    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Back and volume keys always stay with the system, and so does every key before the
        // handshake completes.
        if (protocol == null || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyDown(code, event);
        // On a repeat KeyDown the stored symbol wins over a fresh lookup. Keys that map to 0 are
        // passed to the system.
        int keySym = physicalKeys.get(code, keySym(event));
        if (keySym == 0) return super.onKeyDown(code, event);
        physicalKeys.put(code, keySym);
        command(p -> p.key(true, keySym));
        return true;
    }
    @Override public boolean onKeyUp(int code, KeyEvent event) {
        if (protocol == null || code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_VOLUME_UP
                || code == KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyUp(code, event);
        // Use the exact symbol sent on KeyDown.
        int keySym = physicalKeys.get(code, keySym(event));
        // The entry is removed before the zero check, so a KeyUp always clears state for that
        // code.
        physicalKeys.delete(code);
        if (keySym == 0) return super.onKeyUp(code, event);
        command(p -> p.key(false, keySym));
        return true;
    }

    /**
     * Runs once, on the UI thread, from onStop or onDestroy. Input is cut off and the password
     * wait is released at once. A background thread then tries to release held keys and buttons.
     * Either that thread or a 250 ms timer, whichever finishes first, closes the transport and
     * shuts down both executors.
     */
    private void closeConnection() {
        if (!closed.compareAndSet(false, true)) return;
        RfbProtocol session = protocol;
        protocol = null;
        cancelTimeout();
        CountDownLatch pendingSecret = passwordWait;
        if (pendingSecret != null) pendingSecret.countDown();
        // Dismisses the dialog here, on the UI thread, because askPassword's own dismissal is
        // posted and may run after the activity is gone.
        if (passwordDialog != null) { passwordDialog.dismiss(); passwordDialog = null; }
        VncTransport transport = channel;
        // Stop updates/commands immediately, then give pointer/key removal a bounded chance
        // to reach Linux before the independent VNC transport is closed.
        if (screen != null) screen.clear();
        // Releasing inputs can itself wait on a stalled transport. Bound the release, then
        // close the transport so that no viewer thread can keep the Activity alive.
        Timer joinTimer = new Timer("vnc-close-deadline", true);
        joinTimer.schedule(new TimerTask() {
            @Override public void run() {
                if (transport != null) transport.close();
                reader.shutdownNow();
                controls.shutdownNow();
            }
        }, 250);
        // Input release runs off the UI thread, because sending to a stalled server can block. Its
        // finally block repeats the deadline's cleanup and then cancels the timer.
        Thread cleanup = new Thread(() -> {
            try {
                if (session != null) session.releaseInputs();
            } catch (Exception ignored) {
                // The transport is closed below either way.
            } finally {
                if (transport != null) transport.close();
                reader.shutdownNow();
                controls.shutdownNow();
                joinTimer.cancel();
            }
        }, "vnc-input-release");
        cleanup.setDaemon(true);
        cleanup.start();
    }
    /**
     * The viewer does not survive going to the background. The session is torn down and the
     * activity finished, so returning requires a fresh offer.
     */
    @Override protected void onStop() { closeConnection(); super.onStop(); if (!isFinishing()) finish(); }
    @Override protected void onDestroy() { closeConnection(); super.onDestroy(); }

    /**
     * A random token plus creation time. take uses the time to reject offers older than 30
     * seconds.
     */
    private static final class Offer {
        final String token = UUID.randomUUID().toString();
        final VncTransport transport;
        final long created = System.nanoTime();
        Offer(VncTransport transport) { this.transport = transport; }
    }
    /**
     * Draws the remote frame scaled to fit, plus zoom and pan, and turns touches into RFB pointer
     * events. Its methods synchronize on the view, because the reader thread writes frames while
     * the UI thread draws and handles touch.
     */
    private final class Screen extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint cursor = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int slop; private final ScaleGestureDetector scale;
        /**
         * The drawn scale is fitScale times zoom. zoom stays within 1..5, and offsetX and offsetY
         * are the screen position of the frame's top-left corner.
         */
        private Bitmap frame; private float zoom = 1, fitScale = 1, offsetX, offsetY;
        private int pointerX, pointerY, buttonMask = 1;
        private boolean moved, pressed, navigate;
        private float downX, downY, previousX, previousY;
        private int downPointerX, downPointerY;

        Screen(Context context) {
            super(context);
            setContentDescription("Linux remote screen. Tap to click, drag to move, pinch to zoom, two fingers to pan.");
            setFocusable(true); setFocusableInTouchMode(true);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
            cursor.setColor(android.graphics.Color.rgb(120, 244, 183));
            cursor.setStrokeWidth(2);
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    synchronized (Screen.this) {
                        float next = Math.max(1, Math.min(5, zoom * detector.getScaleFactor()));
                        float ratio = next / zoom;
                        offsetX = detector.getFocusX() - (detector.getFocusX() - offsetX) * ratio;
                        offsetY = detector.getFocusY() - (detector.getFocusY() - offsetY) * ratio;
                        zoom = next; clamp(); invalidate(); return true;
                    }
                }
            });
            // Only a pinch zooms: a double tap and drag is a remote double click and drag.
            scale.setQuickScaleEnabled(false);
        }
        /**
         * Called on the reader thread. A size change allocates a new bitmap, refits the view and
         * centres the pointer. Otherwise the pixels are copied into the existing bitmap.
         */
        synchronized void updateFrame(int width, int height, int[] pixels) {
            if (closed.get()) return;
            // The old bitmap is detached before it is recycled, so no other path can draw a
            // recycled bitmap.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                Bitmap old = frame; frame = null;
                if (old != null) old.recycle();
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                fit(); pointerX = width / 2; pointerY = height / 2;
            }
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
            postInvalidate();
        }
        synchronized void clear() {
            Bitmap old = frame; frame = null;
            if (old != null) old.recycle();
            invalidate();
        }
        /**
         * Resets zoom and scales the frame to fit inside the view, centred. For example, a
         * 1920x1080 frame in a 1080x2000 view gives fitScale = min(0.5625, 1.85) = 0.5625, offsetX
         * 0 and offsetY (2000 - 607.5) / 2 = 696.25.
         */
        synchronized void fit() {
            zoom = 1;
            if (frame == null || getWidth() <= 0 || getHeight() <= 0) { postInvalidate(); return; }
            fitScale = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight());
            offsetX = (getWidth() - frame.getWidth() * fitScale) / 2;
            offsetY = (getHeight() - frame.getHeight() * fitScale) / 2;
            postInvalidate();
        }
        @Override protected synchronized void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { fit(); }
        /**
         * A scaled frame smaller than the view is centred on that axis. A larger one is kept
         * covering the view: a 2160 px wide frame in a 1080 px view keeps offsetX within -1080..0.
         */
        private void clamp() {
            if (frame == null) return;
            float width = frame.getWidth() * fitScale * zoom, height = frame.getHeight() * fitScale * zoom;
            // Math.min(0, Math.max(view - width, offset)) pins the offset between the two
            // edge-aligned positions.
            offsetX = width < getWidth() ? (getWidth() - width) / 2 : Math.min(0, Math.max(getWidth() - width, offsetX));
            offsetY = height < getHeight() ? (getHeight() - height) / 2 : Math.min(0, Math.max(getHeight() - height, offsetY));
        }
        @Override protected synchronized void onDraw(Canvas canvas) {
            canvas.drawColor(android.graphics.Color.BLACK);
            if (frame == null) return;
            canvas.save();
            canvas.translate(offsetX, offsetY);
            canvas.scale(fitScale * zoom, fitScale * zoom);
            canvas.drawBitmap(frame, 0, 0, paint);
            canvas.restore();
            // The crosshair is placed with the same transform as the bitmap, so it marks the
            // remote pixel the pointer is on.
            float x = offsetX + pointerX * fitScale * zoom, y = offsetY + pointerY * fitScale * zoom;
            canvas.drawLine(x - 9, y, x + 9, y, cursor); canvas.drawLine(x, y - 9, x, y + 9, cursor);
        }
        private void position(float x, float y) {
            if (frame == null) return;
            // This inverts the draw transform, taking the pixel under the finger, and clamps to the
            // frame, so the pointer never leaves the remote screen.
            pointerX = Math.max(0, Math.min(frame.getWidth() - 1, (int) Math.floor((x - offsetX) / (fitScale * zoom))));
            pointerY = Math.max(0, Math.min(frame.getHeight() - 1, (int) Math.floor((y - offsetY) / (fitScale * zoom))));
        }
        /**
         * A short touch sends a click at the lift-off point. Movement past the touch slop becomes
         * a drag, pressed where the finger went down. A second finger switches the gesture to pan
         * and zoom and releases any held button. Touches are ignored until a frame and protocol
         * exist.
         */
        @Override public synchronized boolean onTouchEvent(MotionEvent event) {
            if (frame == null || protocol == null) return true;
            // The scale detector sees every event first, so pinch state stays current even for
            // events handled as pan or click below.
            scale.onTouchEvent(event); int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                requestFocus(); navigate = false; moved = false; pressed = false;
                downX = event.getX(); downY = event.getY(); position(downX, downY);
                downPointerX = pointerX; downPointerY = pointerY;
                // The button is chosen once per gesture, at touch down.
                buttonMask = rightClick ? 4 : 1;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger means navigation, never a touch drag/click.
                if (pressed) pointer(0, pointerX, pointerY);
                pressed = false; navigate = true;
                previousX = (event.getX(0) + event.getX(1)) / 2f;
                previousY = (event.getY(0) + event.getY(1)) / 2f;
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Two-finger panning follows the midpoint of the first two fingers. Panning pauses
                // while a pinch is in progress, because onScale already moves the offset then.
                if (event.getPointerCount() >= 2) {
                    float x = (event.getX(0) + event.getX(1)) / 2f, y = (event.getY(0) + event.getY(1)) / 2f;
                    if (!scale.isInProgress()) { offsetX += x - previousX; offsetY += y - previousY; clamp(); }
                    previousX = x; previousY = y;
                } else if (!navigate) {
                    // Movement beyond the touch slop turns the touch into a drag that starts
                    // where the finger went down.
                    if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                        moved = true; pressed = true; pointer(buttonMask, downPointerX, downPointerY);
                    }
                    position(event.getX(), event.getY());
                    if (pressed) pointer(buttonMask, pointerX, pointerY);
                }
            } else if (action == MotionEvent.ACTION_UP) {
                // A tap never set pressed, so it sends the button press here and then the release;
                // a drag only needs the release. performClick keeps accessibility click handling
                // consistent.
                if (!navigate) {
                    position(event.getX(), event.getY()); if (!pressed) pointer(buttonMask, pointerX, pointerY);
                    pointer(0, pointerX, pointerY); performClick();
                } else if (pressed) pointer(0, pointerX, pointerY);
                // Right-click mode lasts for one single-finger gesture, then the status returns to
                // the normal hint.
                pressed = false; if (rightClick && !navigate) { rightClick = false; status.setText(channel.label() + " · Tap to click, drag to move. Two fingers pan; pinch zooms."); }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancelled gesture releases any held button. Marking it as navigation keeps a
                // trailing UP from sending a click.
                if (pressed) pointer(0, pointerX, pointerY);
                pressed = false; navigate = true;
            }
            invalidate(); return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
