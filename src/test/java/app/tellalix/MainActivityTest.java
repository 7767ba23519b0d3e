/*
 * Drives the launcher screen under Robolectric, finding views by their exact visible text and
 * input fields through the label that names them. Before each test Host.install runs and a fresh
 * MainActivity is built through create, start and resume. The tests check the notification
 * permission request and the launcher entry, that each remote desktop button starts its own
 * screen, and that rejected assistant input leaves no background job, started service or saved
 * preference. They also check that a saved key is reused for a blank key field only while the API
 * base stays the same.
 */
package app.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.tellalix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * Host.install runs before the activity is built, so every test starts from a new activity
     * that has gone through setup.
     */
    @Before public void open() throws Exception {
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The view showing exactly this text, searched depth first. */
    static TextView view(View root, String text) {
        // A view group that is itself a TextView is checked before its children, so the first
        // match in depth-first pre-order wins when several views show the same text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = view(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        // Null when nothing in the tree shows the text; tap and field then fail with a
        // NullPointerException instead of an assertion message.
        return null;
    }

    /**
     * Clicks the first view whose whole text equals the given string, as found by view.
     */
    static void tap(Activity activity, String text) {
        view(activity.getWindow().getDecorView(), text).performClick();
    }

    /** The field that the label with this text names. */
    static EditText field(Activity activity, String label) {
        // getLabelFor gives the id stored on the label, and the field is looked up by that id; a
        // label with no target gives no field.
        return activity.findViewById(view(activity.getWindow().getDecorView(), label).getLabelFor());
    }

    @Test public void launcherOpensThisScreen() {
        // Only the first permission of the most recent request is checked, so setup must already
        // have asked for notifications.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        android.content.Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    @Test public void remoteDesktopButtonsOpenTheirScreens() {
        String[] buttons = {"VNC desktop", "Web remote desktop", "RDP desktop"};
        Class<?>[] screens = {VncConnectionActivity.class, WebRemoteActivity.class, RdpActivity.class};
        // Buttons and screens are paired by index; getNextStartedActivity consumes each recorded
        // start, so each pass sees only the intent from its own tap.
        for (int i = 0; i < buttons.length; i++) {
            tap(activity, buttons[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test public void assistantInputErrorsStartNothing() throws Exception {
        // Key, model and message start out valid, so each case below breaks exactly one input.
        field(activity, "API key").setText("sk-test");
        field(activity, "Model").setText("model-a");
        field(activity, "Message").setText("Hello");
        // Each row holds the API base URL, the label of the field to change, its new value and the
        // error text expected after Send; the first row, for example, keeps a valid key and fails
        // on the plain http base.
        String[][] cases = {
                {"http://api.example.com/v1", "API key", "sk-test",
                        "Use an HTTPS API base URL with an optional simple path, without credentials, query, fragment, or path traversal."},
                {"https://api.example.com/v1", "Model", "", "Enter the model name."},
                {"https://api.example.com/v1", "API key", "bad key", "Add your API provider's key in Settings."}};
        for (String[] c : cases) {
            field(activity, "API base URL").setText(c[0]);
            field(activity, c[1]).setText(c[2]);
            tap(activity, "Send");
            assertTrue(c[3], view(activity.getWindow().getDecorView(), c[3]) != null);
            // Key and model are restored after every case so the next one again breaks only its
            // own field; the URL is overwritten at the top of each pass.
            field(activity, "API key").setText("sk-test");
            field(activity, "Model").setText("model-a");
        }
        // Pending service work is run first, so any job a failed send had queued would be counted
        // below.
        Host.runServices();
        BackgroundWorkRuntime runtime = BackgroundWorkRuntime.get(activity);
        assertEquals(0, runtime.list().getJSONArray("jobs").length());
        assertEquals(0, runtime.activeCount());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // No failed send may save anything, including the key.
        assertTrue(activity.getSharedPreferences("main_v1", 0).getAll().isEmpty());
        // Once a key is saved, a blank key field reuses it only for the same API base.
        field(activity, "API base URL").setText("https://127.0.0.1:1/v1");
        tap(activity, "Send");
        // Waits up to 20 seconds for that job to end before the key field is read.
        Host.await("the unreachable request to end", 20_000, () -> runtime.activeCount() == 0);
        // The key field is empty after the accepted send, so the next send can only succeed
        // through the saved key.
        assertEquals("", field(activity, "API key").getText().toString());
        // With a different base the blank key is not reused: the error appears and the job count
        // stays at the single job from the earlier send.
        field(activity, "API base URL").setText("https://api.example.com/v1");
        tap(activity, "Send");
        assertTrue(view(activity.getWindow().getDecorView(), "Enter the API key when changing the API base URL.") != null);
        assertEquals(1, runtime.list().getJSONArray("jobs").length());
    }
}
