/*
 * A Robolectric test of the web remote screen, covering the whole life of a gateway address. The
 * address is validated, loaded into the WebView, stored encrypted in the "web_remote_v1"
 * preferences, kept across a rotation, closed and forgotten. It reuses the view helpers from
 * VncDesktopTest.
 */
package app.tellalix;

import static app.tellalix.VncDesktopTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.webkit.WebView;
import app.tellalix.host.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebRemoteTest {
    @Test public void gatewayIsCheckedSavedEncryptedViewedClosedAndForgotten() throws Exception {
        Host.install();
        ActivityController<WebRemoteActivity> screen = Robolectric.buildActivity(WebRemoteActivity.class).setup();
        WebRemoteActivity activity = screen.get();
        for (String bad : new String[] {"http://remote.example.com/", "https://me@remote.example.com/"}) {
            field(activity, 0).setText(bad);
            click(activity, "Open web desktop");
            assertNotNull(bad, text(activity, "Use https:// with a valid hostname and no username or password in the address."));
            assertEquals(bad, field(activity, 0).getText().toString());
        }
        SharedPreferences prefs = activity.getSharedPreferences("web_remote_v1", 0);
        assertTrue(prefs.getAll().isEmpty());

        String url = "https://remote.example.com:8443/desktop/";
        field(activity, 0).setText(url);
        click(activity, "Open web desktop");
        WebView web = (WebView) views(activity).stream().filter(view -> view instanceof WebView).findFirst().get();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The stored value must differ from the address itself, yet RemoteSecrets.decrypt must
        // turn it back into exactly that address.
        assertNotEquals(url, prefs.getString("url", ""));
        assertEquals(url, RemoteSecrets.decrypt(prefs.getString("url", "")));
        // Turning the phone keeps the session.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // assertSame passes only if the controller kept the same activity instance rather than
        // recreating it for landscape.
        assertSame(activity, screen.get());
        assertFalse(activity.isFinishing());

        click(activity, "Close");
        assertEquals(url, field(activity, 0).getText().toString());
        // Forgetting clears both the stored preferences and the address field.
        click(activity, "Forget address");
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("", field(activity, 0).getText().toString());
    }
}
