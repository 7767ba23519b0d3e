package app.tellalix;

import static app.tellalix.VncDesktopTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import app.tellalix.host.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebRemoteTest {
    @Test public void gatewayIsCheckedSavedEncryptedViewedClosedAndForgotten() throws Exception {
        Host.install();
        WebRemoteActivity activity = Robolectric.buildActivity(WebRemoteActivity.class).setup().get();
        String refused = "Use https:// with a valid hostname and no username or password in the address.";
        for (String bad : new String[] {"http://remote.example.com/", "https://me@remote.example.com/"}) {
            fields(root(activity)).get(0).setText(bad);
            click(activity, "Open web desktop");
            assertNotNull(bad, text(root(activity), refused));
        }
        SharedPreferences prefs = activity.getSharedPreferences("web_remote_v1", 0);
        assertTrue(prefs.getAll().isEmpty());

        String url = "https://remote.example.com:8443/desktop/";
        fields(root(activity)).get(0).setText(url);
        click(activity, "Open web desktop");
        List<View> all = new ArrayList<>();
        views(root(activity), all);
        WebView web = (WebView) all.stream().filter(view -> view instanceof WebView).findFirst().get();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNotEquals(url, prefs.getString("url", ""));
        assertEquals(url, RemoteSecrets.decrypt(prefs.getString("url", "")));

        click(activity, "Close");
        assertEquals(url, fields(root(activity)).get(0).getText().toString());
        click(activity, "Forget address");
        assertTrue(prefs.getAll().isEmpty());
        assertEquals("", fields(root(activity)).get(0).getText().toString());
        assertNotNull(text(root(activity), "Saved gateway address removed. Website cookies are separate."));
    }
}
