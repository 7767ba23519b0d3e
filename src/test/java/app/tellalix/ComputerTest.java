package app.tellalix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.tellalix.host.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Computer over SSH on MainActivity, against the real OpenSSH computer of .ci/computer.sh. */
@RunWith(RobolectricTestRunner.class)
public class ComputerTest {
    /**
     * Paths on the machine running the SSH server; the tests read and write them directly.
     */
    private static final Path HOME = Paths.get("/home/tellalix"), BUNDLES = HOME.resolve(".local/share/pocket-work"),
            HELPER = BUNDLES.resolve("companion-0.1.12"), WORKSPACE = HOME.resolve("PocketWork");
    private MainActivity activity;
    private TextView status;

    @Before public void open() throws Exception {
        Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the notification permission request
        // The status label is the first TextView at or after this hint, searching from the root.
        status = (TextView) after(0, "Node.js and the chosen assistant must be installed. The phone installs its helper over SFTP.", TextView.class);
        type("Computer address", "127.0.0.1");
        type("SSH port", "2222");
        type("SSH username", "tellalix");
        type("SSH password", "tellalix-test-password");
    }

    /**
     * Ends the SSH session the runtime keeps between tests.
     */
    @After public void close() { BackgroundWorkRuntime.get(activity).ssh.disconnect(); }

    @AfterClass public static void removeHelper() throws Exception {
        Path pid = HELPER.resolve("helper.pid");
        // Stops the running helper named in its pid file, then deletes both trees deepest first,
        // since a folder must be empty to be deleted.
        if (Files.exists(pid)) ProcessHandle.of(Long.parseLong(Files.readString(pid).trim())).ifPresent(ProcessHandle::destroy);
        for (Path root : new Path[] {BUNDLES, WORKSPACE})
            if (Files.exists(root)) try (Stream<Path> all = Files.walk(root)) { all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
    }

    @Test public void trustedConnectInstallsAndStartsTheHelperOnce() throws Exception {
        // Starting without a helper makes this connect install it.
        removeHelper();
        AlertDialog review = review();
        // The review shows the fingerprint of the server's ed25519 host key.
        assertTrue(shadowOf(review).getMessage().toString().contains(hostFingerprint()));
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus("Connected to");
        assertEquals("Connected to tellalix@127.0.0.1.\nHome: /home/tellalix\nWorkspace: /home/tellalix/PocketWork\nHelper 0.1.12",
                status.getText().toString());
        // Folders are owner-only, and the two scripts owner read-write only.
        for (Path folder : new Path[] {BUNDLES, HELPER, WORKSPACE}) assertEquals("rwx------", mode(folder));
        Path start = HELPER.resolve("ssh-start.sh"), server = HELPER.resolve("helper.py");
        assertEquals("rw-------", mode(start));
        assertEquals("rw-------", mode(server));
        // Inode and modification time of both files; an unchanged value after reconnecting shows
        // the helper was not reinstalled.
        String installed = stamp(start) + stamp(server);

        click("Disconnect");
        click("Connect");
        awaitStatus("Connected to");
        assertEquals(installed, stamp(start) + stamp(server));
    }

    @Test public void changedHostKeyAndWrongPasswordAreRefused() throws Exception {
        // A stored fingerprint that cannot match the server's key makes the check refuse before
        // sign-in.
        activity.getSharedPreferences("main_v1", 0).edit().putString("tuple", "ssh://tellalix@127.0.0.1:2222")
                .putString("fingerprint", "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(new byte[32])).commit();
        click("Connect");
        awaitStatus("The SSH host key changed. Connection was blocked before authentication.");

        // Without the pin the review appears again, so the wrong password is only tried after
        // trusting the key.
        activity.getSharedPreferences("main_v1", 0).edit().remove("fingerprint").commit();
        type("SSH password", "not-the-password");
        review().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus("SSH sign-in failed. Check the username and password");
    }

    @Test public void downloadSavesTheFileIntoDownloads() throws Exception {
        connect();
        byte[] bytes = ("notes " + System.nanoTime() + "\n").getBytes(StandardCharsets.UTF_8);
        Path file = WORKSPACE.resolve("computer-test-notes.txt");
        Files.write(file, bytes);
        File saved = new File(activity.getFilesDir(), "downloads/computer-test-notes.txt");
        try {
            // A relative and an absolute path inside the workspace both download the same bytes.
            for (String path : new String[] {"computer-test-notes.txt", file.toString()}) {
                saved.delete();
                download(path);
                awaitStatus("Saved " + saved.getAbsolutePath() + " · " + bytes.length + " bytes, text/plain.");
                assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
                // A finished download leaves no job record behind.
                assertEquals(0, BackgroundWorkRuntime.get(activity).list().getJSONArray("jobs").length());
            }
            // Paths leaving the workspace, by .. or absolutely, are refused with 403.
            download("../.profile");
            awaitStatus("HTTP 403: That path is outside the allowed folder.");
            download("/etc/hostname");
            awaitStatus("HTTP 403: That path is outside the allowed folder.");
            download("missing.txt");
            awaitStatus("HTTP 404: File not found.");
        } finally {
            Files.delete(file);
        }
    }

    @Test public void vncDesktopOpensThroughTheSshConnection() throws Exception {
        RfbPeer peer = null;
        // Takes the first free port from 5900 to 5902 for a test RFB desktop of 64×48 pixels.
        for (int port = 5900; peer == null && port <= 5902; port++) try { peer = new RfbPeer(port, null, 64, 48); } catch (java.io.IOException taken) { }
        try (RfbPeer desktop = peer) {
            connect();
            click("Open VNC desktop");
            // Either the viewer starts at once or a list of found ports is offered.
            Host.await("the viewer or a port choice", 60_000, () -> shadowOf(activity).peekNextStartedActivity() != null
                    || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            if (shadowOf(activity).peekNextStartedActivity() == null) // other VNC peers answer on this machine too
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(java.util.Arrays.asList(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).indexOf("Port " + desktop.port()));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(RemoteDesktopActivity.class.getName(), started.getComponent().getClassName());
            awaitStatus("VNC desktop opened on port " + desktop.port() + ".");
            RemoteDesktopActivity viewer = Robolectric.buildActivity(RemoteDesktopActivity.class, started).setup().get();
            View screen = find(viewer.getWindow().getDecorView(), View.class,
                    "Linux remote screen. Tap to click, drag to move, pinch to zoom, two fingers to pan.");
            // Reads the view's private frame by reflection to check the drawn pixels.
            Field frame = screen.getClass().getDeclaredField("frame");
            frame.setAccessible(true);
            Host.await("a frame through SSH", 60_000, () -> {
                // A red first pixel shows a frame arrived; pixel 63 being blue then checks the
                // right edge.
                try { android.graphics.Bitmap shown = (android.graphics.Bitmap) frame.get(screen); return shown != null && shown.getPixel(0, 0) == RfbPeer.RED; }
                catch (Exception error) { throw new AssertionError(error); }
            });
            // Exactly one RFB handshake: the viewer connected once.
            assertEquals(1, desktop.handshakes());
            assertEquals(RfbPeer.BLUE, ((android.graphics.Bitmap) frame.get(screen)).getPixel(63, 0));
            viewer.finish();
        }
    }

    @Test public void disconnectOrAnotherComputerCancelsARunningHostRequest() throws Exception {
        connect();
        Path fifo = WORKSPACE.resolve("computer-test-fifo");
        Files.deleteIfExists(fifo);
        // A named pipe with no writer blocks the download's read, keeping the request running.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
        try {
            download("computer-test-fifo");
            // Waits 1.5 seconds so the download has surely started.
            long held = System.nanoTime() + 1_500_000_000L;
            Host.await("the download held open", 10_000, () -> System.nanoTime() > held);
            assertEquals("Downloading computer-test-fifo…", status.getText().toString());
            BackgroundWorkRuntime runtime = BackgroundWorkRuntime.get(activity);
            assertEquals(1, runtime.activeCount());
            click("Disconnect");
            awaitStatus("The desktop connection was changed or disconnected.");
            Host.await("the download to be released", 10_000, () -> runtime.activeCount() == 0);
            // Connecting with another assistant replaces the session and stops it too.
            click("Connect");
            awaitStatus("Connected to");
            download("computer-test-fifo");
            Host.await("the second download", 10_000, () -> runtime.activeCount() == 1);
            click("Claude Code");
            click("Connect");
            // The stop may end on the download's own thread, so the release is awaited; only a
            // cancel, not the closed session, leaves both records cancelled.
            Host.await("the second download to be released", 10_000, () -> runtime.activeCount() == 0);
            JSONArray saved = runtime.list().getJSONArray("jobs");
            // One record per download, two in all.
            assertEquals(2, saved.length());
            for (int i = 0; i < saved.length(); i++) assertEquals("cancelled", saved.getJSONObject(i).getString("status"));
        } finally {
            Files.delete(fifo);
        }
    }

    private void connect() throws Exception {
        review().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStatus("Connected to");
    }

    /**
     * Clicks Connect and waits up to a minute for the host key dialog.
     */
    private AlertDialog review() throws Exception {
        click("Connect");
        Host.await("the host key review", 60_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify this SSH computer", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void download(String path) throws Exception {
        type("File path", path);
        click("Download a file");
    }

    /**
     * On timeout, comparing with the full text gives a readable failure in place of the bare
     * timeout.
     */
    private void awaitStatus(String start) throws Exception {
        try { Host.await("status " + start, 60_000, () -> status.getText().toString().startsWith(start)); }
        catch (AssertionError timedOut) { assertEquals(start, status.getText().toString()); }
    }

    private static String hostFingerprint() throws Exception {
        // The second field of the public key file is the base64 key blob; its SHA-256 in unpadded
        // base64 is the SSH fingerprint form.
        String key = Files.readString(Paths.get("/tmp/tellalix-sshd/host_ed25519.pub")).split(" ")[1];
        return "SHA256:" + Base64.getEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(key)));
    }

    private static String mode(Path path) throws Exception {
        // Also checks the path is owned by the SSH user.
        assertEquals("tellalix", Files.getOwner(path).getName());
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    private static String stamp(Path path) throws Exception {
        // Inode number and modification time in milliseconds; either changes when a file is
        // replaced.
        return Files.getAttribute(path, "unix:ino") + "@" + Files.getLastModifiedTime(path).toMillis() + " ";
    }

    /**
     * Typing and clicking search only from the section heading on, so same-named controls earlier
     * in the tree are skipped.
     */
    private void type(String label, String value) {
        ((EditText) after(index("Computer over SSH"), label, EditText.class)).setText(value);
    }

    private void click(String label) {
        ((Button) after(index("Computer over SSH"), label, Button.class)).performClick();
    }

    /** The first view of the type at or after the view showing text, from position start on. */
    private View after(int start, String text, Class<? extends View> type) {
        List<View> all = views(activity.getWindow().getDecorView(), new ArrayList<>());
        // Views are in tree-walk order; the matching view itself counts when it has the type,
        // since a Button is also a TextView.
        for (int at = start; at < all.size(); at++)
            if (all.get(at) instanceof TextView && text.equals(((TextView) all.get(at)).getText().toString()))
                for (int next = at; next < all.size(); next++) if (type.isInstance(all.get(next))) return all.get(next);
        throw new AssertionError("No " + text);
    }

    private int index(String text) {
        List<View> all = views(activity.getWindow().getDecorView(), new ArrayList<>());
        for (int at = 0; at < all.size(); at++)
            if (all.get(at) instanceof TextView && text.equals(((TextView) all.get(at)).getText().toString())) return at;
        throw new AssertionError("No " + text);
    }

    private static View find(View root, Class<? extends View> type, String description) {
        for (View view : views(root, new ArrayList<>()))
            if (type.isInstance(view) && description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        throw new AssertionError("No " + description);
    }

    /**
     * Pre-order walk: each parent comes before its children.
     */
    private static List<View> views(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        return out;
    }
}
