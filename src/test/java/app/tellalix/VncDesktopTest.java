package app.tellalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.tellalix.host.Host;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VncDesktopTest {
    static void views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
    }

    static TextView text(View root, String text) {
        List<View> all = new ArrayList<>();
        views(root, all);
        for (View view : all) if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        return null;
    }

    static List<EditText> fields(View root) {
        List<View> all = new ArrayList<>();
        views(root, all);
        List<EditText> fields = new ArrayList<>();
        for (View view : all) if (view instanceof EditText) fields.add((EditText) view);
        return fields;
    }

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    static void click(Activity activity, String label) { text(root(activity), label).performClick(); }

    /** The form in direct mode, filled with an address and port. */
    static VncConnectionActivity form(String address, String port) {
        VncConnectionActivity form = Robolectric.buildActivity(VncConnectionActivity.class).setup().get();
        click(form, "Direct · trusted LAN or VPN");
        fields(root(form)).get(0).setText(address);
        fields(root(form)).get(1).setText(port);
        return form;
    }

    static ActivityController<RemoteDesktopActivity> open(RfbPeer peer) {
        VncConnectionActivity form = form("127.0.0.1", Integer.toString(peer.port()));
        click(form, "Open VNC desktop");
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(RemoteDesktopActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RemoteDesktopActivity.class, started).setup();
    }

    static AlertDialog prompt() throws Exception {
        Host.await("password prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test public void directDesktopSignsInShowsFramesAndSendsInput() throws Exception {
        Host.install();
        try (RfbPeer peer = new RfbPeer(0, "vncpass", 64, 32)) {
            ActivityController<RemoteDesktopActivity> viewer = open(peer);
            RemoteDesktopActivity activity = viewer.get();
            AlertDialog dialog = prompt();
            ((EditText) shadowOf(dialog).getView()).setText("vncpass");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            View screen = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            Field field = screen.getClass().getDeclaredField("frame");
            field.setAccessible(true);
            Host.await("frame", 5000, () -> { try { synchronized (screen) { return field.get(screen) != null && screen.getWidth() > 0; } } catch (Exception e) { return false; } });
            Bitmap frame = (Bitmap) field.get(screen);
            assertEquals(RfbPeer.RED, frame.getPixel(0, 0));
            assertEquals(RfbPeer.BLUE, frame.getPixel(63, 0));
            assertEquals(RfbPeer.RED, frame.getPixel(63, 31));
            assertEquals(RfbPeer.BLUE, frame.getPixel(59, 27));

            // A tap on desktop pixel (10, 20) of the fitted frame.
            float fit = Math.min(screen.getWidth() / 64f, screen.getHeight() / 32f);
            float x = (screen.getWidth() - 64 * fit) / 2 + 10 * fit, y = (screen.getHeight() - 32 * fit) / 2 + 20 * fit;
            touch(screen, MotionEvent.ACTION_DOWN, x, y);
            touch(screen, MotionEvent.ACTION_UP, x, y);
            click(activity, "Keys");
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(16);
            click(activity, "Text");
            AlertDialog typing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(typing).getView()).setText("a€");
            typing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A held Ctrl and a drag still pressed are released on close.
            activity.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT));
            touch(screen, MotionEvent.ACTION_DOWN, x, y);
            touch(screen, MotionEvent.ACTION_MOVE, x + 10 * fit, y);
            assertTrue(peer.events().toString(), peer.awaitEvents(15, 5000));
            click(activity, "Close");
            assertTrue(activity.isFinishing());
            viewer.pause().stop().destroy();
            assertTrue(peer.awaitEvents(17, 5000));
            assertEquals(List.of("pointer 1 10 20", "pointer 0 10 20",
                    "key down ffe3", "key down ffe9", "key down ffff", "key up ffff", "key up ffe9", "key up ffe3",
                    "key down 61", "key up 61", "key down 10020ac", "key up 10020ac",
                    "key down ffe3", "pointer 1 10 20", "pointer 1 20 20", "key up ffe3", "pointer 0 20 20"),
                    peer.events());
        }
    }

    @Test public void cancelAtPasswordPromptEndsSignIn() throws Exception {
        Host.install();
        try (RfbPeer peer = new RfbPeer(0, "vncpass", 64, 32)) {
            RemoteDesktopActivity activity = open(peer).get();
            prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.await("cancel message", 5000, () -> text(root(activity), "Remote desktop sign-in cancelled.") != null);
            assertEquals(0, peer.handshakes());
        }
    }

    @Test public void formRefusesPortOutOfRangeSavesAndForgets() throws Exception {
        Host.install();
        VncConnectionActivity form = form("127.0.0.1", "65536");
        click(form, "Open VNC desktop");
        assertNotNull(text(root(form), "SSH port must be between 1 and 65535."));
        assertNull(shadowOf(form).getNextStartedActivity());
        SharedPreferences prefs = form.getSharedPreferences("vnc_connection_v1", 0);
        assertTrue(prefs.getAll().isEmpty());
        fields(root(form)).get(1).setText("5901");
        click(form, "Save settings");
        assertNotNull(text(root(form), "VNC connection saved."));
        VncConnectionActivity again = Robolectric.buildActivity(VncConnectionActivity.class).setup().get();
        assertEquals("127.0.0.1", fields(root(again)).get(0).getText().toString());
        assertEquals("5901", fields(root(again)).get(1).getText().toString());
        assertTrue(((android.widget.RadioButton) text(root(again), "Direct · trusted LAN or VPN")).isChecked());
        click(again, "Forget VNC connection");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getAll().isEmpty());
    }
}
