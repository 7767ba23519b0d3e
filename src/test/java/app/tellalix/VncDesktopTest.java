/*
 * Robolectric tests that drive the VNC connection form and the remote desktop viewer against an
 * RfbPeer listening on a local port. The form is filled in for a direct connection. Opening it
 * starts RemoteDesktopActivity from the intent the form launched. Host.await then keeps the main
 * looper and services running until the password dialog appears. The static helpers find views by
 * walking the window's view tree, and WebRemoteTest reuses them through a static import. The tests
 * check sign-in, frame pixels, the exact pointer and key events the peer records, cancelling at
 * the prompt, and the form saving and forgetting its settings.
 */
package app.tellalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import app.tellalix.host.Host;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VncDesktopTest {
    /** The activity's views, depth first; the web remote test shares these helpers. */
    static List<View> views(Activity activity) {
        // Each group's children are inserted right after the group, so the list ends up in
        // depth-first preorder. For a decor D with children A and B, where A has child a, the list
        // grows from [D] to [D, A, B] and then to [D, A, a, B].
        List<View> all = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup group) for (int c = 0; c < group.getChildCount(); c++) all.add(i + 1 + c, group.getChildAt(c));
        return all;
    }

    static TextView text(Activity activity, String text) {
        // Buttons and radio buttons are TextViews too, so labels match here. The text must match
        // exactly. When nothing matches the result is null, and click then throws a
        // NullPointerException.
        return (TextView) views(activity).stream().filter(v -> v instanceof TextView t && t.getText().toString().equals(text)).findFirst().orElse(null);
    }

    static EditText field(Activity activity, int index) {
        // The index counts only EditTexts, in the same depth-first order. The form test relies on
        // 0 being the address field and 1 the port field.
        return (EditText) views(activity).stream().filter(v -> v instanceof EditText).toList().get(index);
    }

    static void click(Activity activity, String label) { text(activity, label).performClick(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    static VncConnectionActivity form(String port) {
        VncConnectionActivity form = Robolectric.buildActivity(VncConnectionActivity.class).setup().get();
        click(form, "Direct · trusted LAN or VPN");
        field(form, 0).setText("127.0.0.1");
        field(form, 1).setText(port);
        return form;
    }

    /**
     * Robolectric does not launch the activity the form starts, so the intent it recorded is fed
     * to a new controller by hand. Host.await waits up to 9 seconds for the dialog, failing with
     * an AssertionError after that.
     */
    static ActivityController<RemoteDesktopActivity> open(RfbPeer peer) throws Exception {
        VncConnectionActivity form = form(Integer.toString(peer.port()));
        click(form, "Open VNC desktop");
        ActivityController<RemoteDesktopActivity> viewer =
                Robolectric.buildActivity(RemoteDesktopActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        Host.await("password prompt", 9000, () -> dialog() != null);
        return viewer;
    }

    static void touch(View view, int action, float x, float y) { touch(view, action, x, y, 0); }

    /**
     * The down time and event time are both set to the given time, and the meta state is 0. Plain
     * taps all use time 0. The double-tap sequence below passes increasing times so the timing
     * between taps is meaningful.
     */
    static void touch(View view, int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test public void directDesktopSignsInShowsFramesAndSendsInput() throws Exception {
        Host.install();
        // The peer is given port 0, and the port it actually uses is read back through
        // peer.port(). Its 64×32 size is what the pixel checks and the fit calculation assume.
        try (RfbPeer peer = new RfbPeer(0, "vncpass", 64, 32)) {
            ActivityController<RemoteDesktopActivity> viewer = open(peer);
            RemoteDesktopActivity activity = viewer.get();
            ((EditText) shadowOf(dialog()).getView()).setText("vncpass");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            View screen = views(activity).stream().filter(v -> v.getClass().getSimpleName().equals("Screen")).findFirst().get();
            Field field = screen.getClass().getDeclaredField("frame");
            field.setAccessible(true);
            // The wait also requires a nonzero screen width, so the view has been laid out before
            // the scale is computed from its size.
            Host.await("frame", 9000, () -> { synchronized (screen) { try { return field.get(screen) != null && screen.getWidth() > 0; } catch (Exception e) { return false; } } });
            Bitmap frame = (Bitmap) field.get(screen);
            // Raw red and blue halves, the red corner copied bottom right.
            assertEquals(RfbPeer.RED, frame.getPixel(0, 0));
            assertEquals(RfbPeer.BLUE, frame.getPixel(59, 27));
            assertEquals(RfbPeer.RED, frame.getPixel(63, 31));

            // A tap inside desktop pixel (10, 20) of the fitted frame, right of its centre.
            float fit = Math.min(screen.getWidth() / 64f, screen.getHeight() / 32f);
            // fit scales the 64×32 desktop to fit the view, and the offsets centre it. For a
            // 640×480 view, fit = min(10, 15) = 10, so x = 0 + 107 = 107 and y = 80 + 205 = 285.
            // Both map back to desktop pixel (10, 20), as the recorded "pointer 1 10 20" shows.
            float x = (screen.getWidth() - 64 * fit) / 2 + 10.7f * fit, y = (screen.getHeight() - 32 * fit) / 2 + 20.5f * fit;
            touch(screen, MotionEvent.ACTION_DOWN, x, y);
            touch(screen, MotionEvent.ACTION_UP, x, y);
            // Right click is one tap with button 4; the status names this direct connection.
            click(activity, "Right click");
            touch(screen, MotionEvent.ACTION_DOWN, x, y);
            touch(screen, MotionEvent.ACTION_UP, x, y);
            assertNotNull(text(activity, "Direct VNC · LAN / VPN · Tap to click, drag to move. Two fingers pan; pinch zooms."));
            click(activity, "Scroll ↓");
            click(activity, "Keys");
            shadowOf(dialog()).clickOnItem(16);
            click(activity, "Text");
            ((EditText) shadowOf(dialog()).getView()).setText("a€");
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A double tap and drag drags on the desktop, without zooming; a held Ctrl and a drag
            // still pressed are released on close.
            touch(screen, MotionEvent.ACTION_DOWN, x, y, 1000);
            touch(screen, MotionEvent.ACTION_UP, x, y, 1050);
            activity.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
            touch(screen, MotionEvent.ACTION_DOWN, x, y, 1150);
            touch(screen, MotionEvent.ACTION_MOVE, x, y + 4 * fit, 1200);
            touch(screen, MotionEvent.ACTION_MOVE, x + 10 * fit, y + 5 * fit, 1250);
            // Twenty-two events arrive before Close. The second down at 1150 comes soon after the
            // tap at 1000–1050, so it starts a drag: 4·fit down gives (10, 24), and +10.7/+25.5
            // truncates to (20, 25). Closing then adds the Ctrl release and the button release,
            // for 24 events.
            assertTrue(peer.awaitEvents(22, 9000));
            click(activity, "Close");
            viewer.pause().stop().destroy();
            peer.awaitEvents(24, 9000);
            // The events read as follows. Button masks are 1 for left, 4 for right and 16 for
            // scroll down. ffe3, ffe9 and ffff are the X keysyms for Control_L, Alt_L and Delete.
            // "€" is sent as 0x1000000 + U+20AC, so it appears as 10020ac.
            assertEquals(List.of("pointer 1 10 20", "pointer 0 10 20",
                    "pointer 4 10 20", "pointer 0 10 20", "pointer 16 10 20", "pointer 0 10 20",
                    "key down ffe3", "key down ffe9", "key down ffff", "key up ffff", "key up ffe9", "key up ffe3",
                    "key down 61", "key up 61", "key down 10020ac", "key up 10020ac", "pointer 1 10 20", "pointer 0 10 20",
                    "key down ffe3", "pointer 1 10 20", "pointer 1 10 24", "pointer 1 20 25", "key up ffe3", "pointer 0 20 25"), peer.events());
        }
    }

    @Test public void cancelAtPasswordPromptEndsSignIn() throws Exception {
        Host.install();
        try (RfbPeer peer = new RfbPeer(0, "vncpass", 64, 32)) {
            RemoteDesktopActivity activity = open(peer).get();
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.await("cancel message", 9000, () -> text(activity, "Remote desktop sign-in cancelled.") != null);
            assertEquals(0, peer.handshakes());
        }
    }

    /**
     * The port check shows the same message as SshPolicy.port, so the VNC form gives a port
     * outside 1..65535 the SSH wording.
     */
    @Test public void formRefusesPortOutOfRangeSavesAndForgets() throws Exception {
        Host.install();
        VncConnectionActivity form = form("65536");
        click(form, "Open VNC desktop");
        assertNotNull(text(form, "SSH port must be between 1 and 65535."));
        assertNull(shadowOf(form).getNextStartedActivity());
        SharedPreferences prefs = form.getSharedPreferences("vnc_connection_v1", 0);
        field(form, 1).setText("5901");
        click(form, "Save settings");
        assertNotNull(text(form, "VNC connection saved."));
        // A fresh activity must reload the address, port and direct mode from the
        // "vnc_connection_v1" preferences.
        VncConnectionActivity again = Robolectric.buildActivity(VncConnectionActivity.class).setup().get();
        assertEquals("127.0.0.1", field(again, 0).getText().toString());
        assertEquals("5901", field(again, 1).getText().toString());
        assertTrue(((RadioButton) text(again, "Direct · trusted LAN or VPN")).isChecked());
        click(again, "Forget VNC connection");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Forgetting needs the confirm button. Idling the main looper lets any posted work finish
        // before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
    }
}
