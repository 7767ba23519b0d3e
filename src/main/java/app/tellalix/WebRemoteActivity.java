/*
 * Shows a form for an HTTPS remote-desktop gateway address, kept encrypted in private preferences,
 * then replaces the whole content view with a full-screen WebView that only loads HTTPS pages.
 * showForm and open each build a fresh layout and reassign the shared status field, and open also
 * sets controls and remote, so handlers write to whichever views are on screen. The viewing flag
 * picks between the two modes: back, focus changes and onStop all check it, and stopViewer tears
 * the WebView down before the form is rebuilt. The closed flag silences notices once the activity
 * is being destroyed.
 */
package app.tellalix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

public final class WebRemoteActivity extends Activity {
 private WebView remote;
 private EditText address;
 private TextView status;
 private LinearLayout controls;
 private SharedPreferences prefs;
 /**
  * viewing is true from open until stopViewer; closed is set only in onDestroy.
  */
 private boolean viewing, closed;
 /**
  * Origin of the last page that started loading, compared in onPageStarted to notice cross-origin
  * navigation.
  */
 private String currentOrigin = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the form and the remote desktop out of screenshots and the recents
        // thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        prefs = getSharedPreferences("web_remote_v1", MODE_PRIVATE);
        showForm();
        // On API 33 and later back gestures arrive through this dispatcher; older versions use
        // onBackPressed, and both end in back().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    }

    private void showForm() {
        // Clears the immersive flags that open sets, so the form appears with normal system bars
        // after leaving the viewer.
        getWindow().getDecorView().setSystemUiVisibility(0);
        RemoteForm form = new RemoteForm(this, "Web remote desktop", "Use your existing HTTPS gateway: noVNC, Apache Guacamole, Xpra HTML5 or another browser-based desktop.", this::finish);
        LinearLayout card = form.card("Gateway address");
        String error = "";
        String saved;
        // A stored value that fails to decrypt leaves the field empty and replaces the status hint
        // with an error, instead of aborting the form.
        try { saved = RemoteSecrets.decrypt(prefs.getString("url", "")); } catch (Exception ignored) { saved = ""; error = "Enter your gateway address again; the saved address could not be read."; }
        address = form.field(card, "HTTPS address", saved, false, false);
        address.setHint("https://remote.example.com/");
        form.label(card, "This is the gateway’s web address, not a raw VNC or RDP port. The gateway must already be set up with a valid HTTPS certificate.", 13);
        status = form.label(form.content, error.isEmpty() ? "Sign in to the gateway after opening it. This viewer has no access to Pocket Work’s API keys, SSH passwords or app bridge. Some gateways may require a full browser." : error, 13);
        // Saving runs first, so any address that opens the viewer is also stored, and a validation
        // or save failure never reaches open.
        form.button(form.content, "Open web desktop", () -> {
            // showForm() swaps status and the field for the new form's, so the typed address and the
            // error are set after it, or they would go to views that are no longer shown.
            try { open(save()); } catch (Exception e) { String typed = address.getText().toString(); stopViewer(); showForm(); address.setText(typed); status.setText(e.getMessage()); }
        }, true);
        // save() validates before writing, so an invalid address only shows the exception message.
        form.button(form.content, "Save address", () -> { try { save(); status.setText("Gateway address saved encrypted on this phone."); } catch (Exception e) { status.setText(e.getMessage()); } }, false);
        form.button(form.content, "Forget address", () -> {
            // commit writes synchronously and returns false on failure; the field is cleared only
            // on success. clear() drops every key in this file, and "url" is the only key written
            // here.
            if (prefs.edit().clear().commit()) { address.setText(""); status.setText("Saved gateway address removed. Website cookies are separate."); }
        }, false);
        setContentView(form.root);
    }

    /**
     * The string returned by httpsUrl is what gets encrypted and returned, so open receives that
     * result rather than the raw field text.
     */
    private String save() throws Exception {
        String url = RemoteAccessPolicy.httpsUrl(RemoteForm.text(address));
        if (!prefs.edit().putString("url", RemoteSecrets.encrypt(url)).commit()) throw new Exception("Could not save the gateway address.");
        return url;
    }

    private void open(String url) throws Exception {
        // Validation comes before any state change, so an exception here leaves viewing false and
        // the form on screen.
        RemoteAccessPolicy.httpsUrl(url);
        viewing = true; currentOrigin = RemoteAccessPolicy.origin(url);
        // Cleared again in stopViewer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout page = new FrameLayout(this); page.setBackgroundColor(Color.BLACK);
        page.setOnApplyWindowInsetsListener((view, value) -> {
            // From API 30 only cutout and keyboard insets pad the page, so the desktop fills the
            // space of hidden system bars but stays clear of the notch and the IME.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { android.graphics.Insets safe = value.getInsets(WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); view.setPadding(safe.left, safe.top, safe.right, safe.bottom); }
            else view.setPadding(value.getSystemWindowInsetLeft(), value.getSystemWindowInsetTop(), value.getSystemWindowInsetRight(), value.getSystemWindowInsetBottom());
            return value;
        });

        remote = new WebView(this);
        WebSettings settings = remote.getSettings();
        // Scripts and DOM storage are on for browser desktops; file and content access are off so
        // pages cannot read local files.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // An HTTPS page cannot pull plain HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(remote, false);
        // Every page permission request, such as camera or microphone, is refused.
        remote.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); } });
        // Downloads are not handled inside the viewer; the notice points to the external browser.
        remote.setDownloadListener((download, ignoredAgent, ignoredDisposition, ignoredType, ignoredSize) -> notice("Use Open in browser to download files from this gateway."));
        remote.setWebViewClient(new WebViewClient() {
            // Both overloads route to rejectUrl so old and new API levels apply the same check;
            // returning true cancels the navigation.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return rejectUrl(request.getUrl().toString()); }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return rejectUrl(url); }
            @Override public void onPageStarted(WebView view, String value, Bitmap icon) {
                try { String origin = RemoteAccessPolicy.origin(value); if (!origin.equals(currentOrigin)) controls.setVisibility(View.VISIBLE); currentOrigin = origin; status.setText(origin); } catch (Exception ignored) {}
            }
            // The load is cancelled, never continued, so an untrusted certificate cannot be
            // accepted here.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); notice("The gateway’s HTTPS certificate is not trusted. Use a valid certificate or the independent VNC / RDP connection."); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported; errors in images or scripts are ignored.
                if (request.isForMainFrame()) notice("Could not load this gateway. Check the address, network and gateway service.");
            }
        });
        page.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        controls = new LinearLayout(this); controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(NativeStyle.dp(this, 12), NativeStyle.dp(this, 8), NativeStyle.dp(this, 12), NativeStyle.dp(this, 8));
        // Alpha 0xF0 makes the bar nearly opaque over the desktop.
        controls.setBackgroundColor(0xF018211C);
        // status now points at this label, so notice and onPageStarted write here while viewing.
        status = new TextView(this); status.setTextColor(NativeStyle.TEXT); status.setText(currentOrigin); status.setPadding(12, 8, 12, 8); controls.addView(status);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        LinearLayout buttons = new LinearLayout(this);
        control(buttons, "Close", () -> { stopViewer(); showForm(); });
        // Page history is used first; with none left, Back leaves the viewer.
        control(buttons, "Back", () -> { if (remote != null && remote.canGoBack()) remote.goBack(); else back(); });
        control(buttons, "Reload", () -> { if (remote != null) remote.reload(); });
        control(buttons, "Open in browser", this::external);
        control(buttons, "Hide", () -> controls.setVisibility(View.GONE));
        scroller.addView(buttons); controls.addView(scroller);
        page.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The bar starts hidden; the menu button or any notice shows it.
        controls.setVisibility(View.GONE);

        Button menu = new Button(this); menu.setText("☰");
        menu.setContentDescription("Show web desktop controls and gateway address");
        NativeStyle.button(menu, false);
        menu.setOnClickListener(button -> controls.setVisibility(controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(NativeStyle.dp(this, 52), NativeStyle.dp(this, 48), Gravity.TOP | Gravity.END);
        int margin = NativeStyle.dp(this, 8); menuParams.setMargins(margin, margin, margin, margin);
        page.addView(menu, menuParams);
        // Loading starts last, after every client and listener is installed and the window is
        // immersive.
        setContentView(page); immersive(); remote.loadUrl(url);
    }

    private void immersive() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); }
    /**
     * Sticky immersive flags can be lost when focus leaves, so they are reapplied when focus
     * returns, but only while viewing.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus && viewing) immersive(); }
    /**
     * Returns true, cancelling the load, for any URL httpsUrl rejects.
     */
    private boolean rejectUrl(String value) { try { RemoteAccessPolicy.httpsUrl(value); return false; } catch (Exception ignored) { notice("Only HTTPS pages can open in this viewer. Use Open in browser if your gateway needs another sign-in flow."); return true; } }
    /**
     * Does nothing on the form or after destroy, so late callbacks from a torn-down WebView
     * produce no toast.
     */
    private void notice(String message) { if (closed || !viewing) return; if (status != null) status.setText(message); if (controls != null) controls.setVisibility(View.VISIBLE); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    private void control(LinearLayout row, String label, Runnable action) { Button button = new Button(this); button.setText(label); NativeStyle.button(button, false); button.setOnClickListener(view -> action.run()); row.addView(button); }
    /**
     * The current URL is checked again, so only an HTTPS address is handed to the browser; a
     * rejected URL or no browser gives a notice.
     */
    private void external() { try { if (remote != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(RemoteAccessPolicy.httpsUrl(remote.getUrl())))); } catch (Exception ignored) { notice("No browser could open this gateway. Copy its address from the connection form."); } }

    /**
     * Loading about:blank before destroy stops the remote page; remote is set to null so later
     * clicks skip it and a second call does nothing to the WebView.
     */
    private void stopViewer() { viewing = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if (remote != null) { remote.stopLoading(); remote.loadUrl("about:blank"); remote.onPause(); remote.removeAllViews(); remote.destroy(); remote = null; } }
    /**
     * In the viewer, back returns to the form; on the form it closes the activity.
     */
    private void back() { if (viewing) { stopViewer(); showForm(); } else finish(); }
    @Override public void onBackPressed() { back(); }
    /**
     * Leaving the app while viewing ends the session and finishes, so the remote desktop is not
     * left loaded in the background.
     */
    @Override protected void onStop() { if (viewing) { stopViewer(); finish(); } super.onStop(); }
    /**
     * closed is set before stopViewer so no notice can fire during teardown.
     */
    @Override protected void onDestroy() { closed = true; stopViewer(); super.onDestroy(); }
}
