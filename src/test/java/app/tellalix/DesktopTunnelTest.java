package app.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tellalix.host.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The VNC screen's SSH mode against the real OpenSSH on 127.0.0.1:2222 and an RfbPeer there. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTunnelTest {
    /**
     * The tests treat this as the working password of user tellalix on that SSH server, so a
     * refusal can only come from the pin or from a deliberately wrong password.
     */
    private static final String PASSWORD = "tellalix-test-password";

    @Test public void trustPinsTheKeyAndTheViewerShowsTheDesktopThroughTheTunnel() throws Exception {
        Host.install();
        // The test reads the peer's port back through port() instead of fixing one, and the 64 x
        // 48 size given here is the bitmap size that the drawing check further down looks for.
        try (RfbPeer peer = new RfbPeer(0, null, 64, 48)) {
            ActivityController<VncConnectionActivity> form = Robolectric.buildActivity(VncConnectionActivity.class).setup();
            VncConnectionActivity screen = form.get();
            // Leaving the screen during the review ends that attempt.
            open(screen, peer.port(), PASSWORD);
            // The test waits for the dialog but leaves it unanswered, so the attempt is still
            // pending when the lifecycle cycles on the next line.
            trustDialog();
            // Pause, stop, restart and resume stand for leaving the screen and coming back; the
            // activity is never destroyed, so its message stays searchable.
            form.pause().stop().restart().resume();
            assertTrue(shows(screen, "Connection cancelled when you left this screen."));
            open(screen, peer.port(), PASSWORD);
            // getLatestAlertDialog returns the newest dialog, which is the one for this second
            // attempt and not the one from the cancelled attempt.
            AlertDialog dialog = trustDialog();
            // The fingerprint the dialog shows is the computer's own key, as ssh-keygen -l prints it.
            String key = Files.readString(Path.of("/tmp/tellalix-sshd/host_ed25519.pub")).split(" ")[1];
            // SHA-256 gives 32 bytes, which Base64 writes as 44 characters ending in one '=';
            // without padding that leaves 43 characters, the same length as the fake pin in the
            // second test.
            String fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key)));
            assertTrue(shadowOf(dialog).getMessage().toString().contains(fingerprint));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A one-element array lets the lambda store the intent, because getNextStartedActivity
            // hands each started intent out only once.
            Intent[] started = new Intent[1];
            Host.await("the viewer", 30_000, () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
            // Accepting the dialog is what saves the pin, so the stored value must equal the
            // computed fingerprint exactly.
            assertEquals(fingerprint, prefs(screen).getString("fingerprint", ""));
            // The viewer is built from the intent the screen started, so it gets whatever
            // connection details the screen put in that intent.
            ActivityController<RemoteDesktopActivity> viewer = Robolectric.buildActivity(RemoteDesktopActivity.class, started[0]).setup();
            // String.valueOf turns a missing content description into the text "null", so views
            // without one simply fail the match.
            View desktop = find(viewer.get().getWindow().getDecorView(), view -> String.valueOf(view.getContentDescription()).startsWith("Linux remote screen"));
            // The viewer draws the peer's first frame (its 64 x 48 desktop) once it arrives.
            Host.await("a frame through the tunnel", 30_000, () -> peer.handshakes() == 1
                    && shows(viewer.get(), "VNC over SSH · Tap to click") && drawn(desktop).contains("Bitmap (64 x 48)"));
            // Both activities are torn down inside the try, before the peer is closed at the end
            // of the block.
            viewer.pause().stop().destroy();
            form.pause().stop().destroy();
        }
    }

    @Test public void aChangedHostKeyIsBlockedAndAWrongPasswordRefused() throws Exception {
        Host.install();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are already stored when the activity is built
        // on the next lines and loads them.
        context.getSharedPreferences("vnc_connection_v1", Context.MODE_PRIVATE).edit()
                .putString("host", "127.0.0.1").putString("user", "tellalix").putInt("sshPort", 2222)
                .putString("fingerprint", "SHA256:" + "A".repeat(43)).commit();
        VncConnectionActivity screen = Robolectric.buildActivity(VncConnectionActivity.class).setup().get();
        // With the right password but a different pinned key, nothing is signed in to.
        open(screen, 5900, PASSWORD);
        Host.await("the blocked key", 30_000, () -> shows(screen, "The SSH host key changed. Connection was blocked before authentication."));
        // A changed key must not open a trust dialog: the user gets no chance to accept it from
        // here.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Without a pin, the next attempt counts as a first contact and asks for trust again.
        prefs(screen).edit().remove("fingerprint").commit();
        open(screen, 5900, "not-the-password");
        trustDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await("the refused sign-in", 30_000, () -> shows(screen, "SSH sign-in failed. Check the username and password"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Each field is set by its visible label, so values that the screen filled in from preferences
     * are overwritten before the button is clicked.
     */
    private static void open(Activity screen, int vncPort, String password) {
        type(screen, "VNC server address", "127.0.0.1");
        type(screen, "VNC port", Integer.toString(vncPort));
        type(screen, "SSH computer address", "127.0.0.1");
        type(screen, "SSH username", "tellalix");
        type(screen, "SSH port", "2222");
        type(screen, "SSH password", password);
        find(screen.getWindow().getDecorView(), view -> view instanceof TextView text && text.getText().toString().equals("Open VNC desktop")).performClick();
    }

    /**
     * Waits until a dialog exists and is actually showing; only then is the latest dialog
     * returned.
     */
    private static AlertDialog trustDialog() throws Exception {
        Host.await("the trust dialog", 30_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static android.content.SharedPreferences prefs(Activity screen) {
        return screen.getSharedPreferences("vnc_connection_v1", Context.MODE_PRIVATE);
    }

    private static void type(Activity screen, String label, String value) {
        // If no label matches, find returns null and getLabelFor on the next line throws a
        // NullPointerException.
        TextView title = (TextView) find(screen.getWindow().getDecorView(), view -> view instanceof TextView text && text.getLabelFor() != View.NO_ID && text.getText().toString().equals(label));
        ((TextView) screen.findViewById(title.getLabelFor())).setText(value);
    }

    /**
     * The match is a substring search over every TextView, including editable fields, so text
     * typed into a field would count as shown too.
     */
    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), view -> view instanceof TextView shown && shown.getText().toString().contains(text)) != null;
    }

    /**
     * The view is drawn into a bitmap of its current laid-out size, and the shadow's description
     * lists what was drawn, including "Bitmap (W x H)" for each bitmap.
     */
    private static String drawn(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return shadowOf(drawn).getDescription();
    }

    /**
     * Searches depth first with a parent before its children and returns the first view that
     * matches, or null when nothing in the subtree does.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), match);
                if (found != null) return found;
            }
        return null;
    }
}
