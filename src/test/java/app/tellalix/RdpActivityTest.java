/*
 * Runs RdpActivity under Robolectric against Peer, a loopback server that plays an RDP computer up
 * to the end of the TLS handshake. The first test accepts the certificate shown in the review
 * dialog, then checks frames, a tap, typed text, a hardware key and closing. The second test
 * checks that the pinned fingerprint is used again without a dialog, that a changed certificate is
 * refused, that the saved password is held back when the computer changes and that a closed port
 * reports a failure. Helpers collect only visible views by type or exact text and poll through
 * Host.await for dialogs and new bitmaps.
 */
package app.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.tellalix.host.Host;
import app.tellalix.host.SelfSigned;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RdpActivityTest {
    /** An RDP computer up to TLS: answers an X.224 request that offers TLS, then holds the session. */
    static final class Peer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        /**
         * Counts finished sessions whether they ended normally or by an exception, since the
         * increment sits in finally; tests wait on it to know the engine hung up.
         */
        final AtomicInteger ended = new AtomicInteger();
        /**
         * Volatile because the test thread swaps it while the accept thread reads it; each
         * connection uses whatever identity is set when it reaches TLS.
         */
        volatile SelfSigned identity;

        Peer(SelfSigned identity) throws Exception {
            this.identity = identity;
            // One thread accepts and serves connections one after another, so a second connection
            // waits until the first session ends; close makes accept throw and ends the loop.
            new Thread(() -> { try { while (true) serve(server.accept()); } catch (Exception closed) { } }).start();
        }

        void serve(Socket plain) {
            try (Socket socket = plain) {
                DataInputStream in = new DataInputStream(plain.getInputStream());
                // A TPKT header starting 0x0300 is followed by the packet length including its
                // four header bytes; any other start yields an empty request, whose index below
                // throws and ends the session.
                byte[] request = new byte[in.readUnsignedShort() == 0x0300 ? in.readUnsignedShort() - 4 : 0];
                in.readFully(request);
                // The low bit of the byte four from the end is taken as the TLS offer; without it
                // the connection closes before any reply.
                if ((request[request.length - 4] & 1) == 0) return; // TLS not offered
                // A fixed 19-byte reply goes out in the clear; the TLS handshake then runs over
                // the same socket.
                plain.getOutputStream().write(new byte[] {3, 0, 0, 19, 14, (byte) 0xD0, 0, 0, 0, 0, 0, 2, 0, 8, 0, 1, 0, 0, 0});
                SSLContext tls = identity.server();
                // The connected socket is wrapped with autoClose false; the try-with-resources on
                // the plain socket still closes it when the session ends.
                SSLSocket session = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
                session.setUseClientMode(false);
                // The server side of the handshake runs on the first read; reading then discards
                // bytes until the client closes, so a session ends only when the engine hangs up.
                while (session.getInputStream().read() >= 0) { }
            } catch (Exception ignored) {
            } finally { ended.incrementAndGet(); }
        }

        /**
         * Closing the listening socket stops new connections; a session already open runs until
         * its client closes.
         */
        @Override public void close() throws Exception { server.close(); }
    }

    @Test
    public void trustedDesktopShowsFramesTakesTapsAndCloses() throws Exception {
        Host.install();
        SelfSigned identity = SelfSigned.make("rdp-peer");
        try (Peer peer = new Peer(identity)) {
            RdpActivity activity = Robolectric.buildActivity(RdpActivity.class).setup().get();
            open(activity, peer.server.getLocalPort());
            // Null as the previous dialog means any dialog counts, so this waits for the first
            // review of the certificate.
            AlertDialog review = dialog(null);
            assertTrue(shadowOf(review).getMessage().toString().contains("CN=rdp-peer"));
            assertTrue(shadowOf(review).getMessage().toString().contains(fingerprint(identity)));
            review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ImageView screen = views(activity, ImageView.class).get(0);
            Bitmap first = frame(screen, null);
            // Accepting the review saves the SHA-256 fingerprint in the activity's preferences.
            assertTrue(activity.getSharedPreferences("rdp_connection_v1", 0).getAll().containsValue(fingerprint(identity)));
            int w = first.getWidth(), h = first.getHeight();
            // Before the tap the centre pixel matches the bottom-right pixel; the check after the
            // tap relies on that.
            assertEquals(first.getPixel(w - 1, h - 1), first.getPixel(w / 2, h / 2));
            // A tap in the middle of the picture is the middle of the desktop, where the mark moves.
            touch(screen, MotionEvent.ACTION_DOWN);
            touch(screen, MotionEvent.ACTION_UP);
            // The centre pixel must come to differ from the corner colour captured before the tap.
            Host.await("the mark", 10_000, () -> bitmap(screen).getPixel(w / 2, h / 2) != first.getPixel(w - 1, h - 1));
            // Typed text and hardware keys reach the engine too, which answers each with a frame.
            Thread.sleep(300); // the frames of the tap are all in
            Host.runServices();
            views(activity, EditText.class).get(0).setText("hi");
            button(activity, "Type").performClick();
            // frame waits for a different Bitmap object, so each input is expected to produce a
            // new bitmap rather than a redraw into the old one.
            Bitmap typed = frame(screen, bitmap(screen));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
            frame(screen, typed);
            button(activity, "Close").performClick();
            // Exactly one session has ended after Close.
            Host.await("the engine to hang up", 10_000, () -> peer.ended.get() == 1);
            // After closing, the form with its open button is visible again.
            assertNotNull(button(activity, "Open RDP desktop"));
        }
    }

    @Test
    public void pinnedCertificateIsCheckedOnEachConnection() throws Exception {
        Host.install();
        SelfSigned identity = SelfSigned.make("rdp-peer");
        try (Peer peer = new Peer(identity)) {
            RdpActivity activity = Robolectric.buildActivity(RdpActivity.class).setup().get();
            open(activity, peer.server.getLocalPort());
            AlertDialog review = dialog(null);
            review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Only a new bitmap shows that the accepted connection reached the desktop.
            frame(views(activity, ImageView.class).get(0), null);
            button(activity, "Close").performClick();
            // The same certificate again: no question, straight to the desktop.
            button(activity, "Open RDP desktop").performClick();
            frame(views(activity, ImageView.class).get(0), null);
            // The latest dialog is still the first review, so the pinned certificate raised no new
            // question.
            assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
            button(activity, "Close").performClick();
            // Another certificate on the same computer is refused.
            peer.identity = SelfSigned.make("rdp-impostor");
            button(activity, "Open RDP desktop").performClick();
            Host.await("the refusal", 10_000, () -> text(activity).contains("certificate has changed"));
            assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
            // Three sessions have ended: the two accepted ones and the refused one.
            Host.await("the engine to hang up", 10_000, () -> peer.ended.get() == 3);
            // The saved password is not sent to another computer.
            views(activity, EditText.class).get(0).setText("localhost");
            button(activity, "Open RDP desktop").performClick();
            assertTrue(text(activity).contains("Enter the RDP password when changing the computer or user."));
        }
        // Nothing listens there any more.
        RdpActivity activity = Robolectric.buildActivity(RdpActivity.class).setup().get();
        button(activity, "Open RDP desktop").performClick();
        Host.await("the failure", 10_000, () -> text(activity).contains("Could not reach the RDP computer"));
    }

    private static void open(RdpActivity activity, int port) throws Exception {
        // The indexes follow the order of visible EditText views in the layout: computer, port,
        // user, then password at index 4, with index 3 left as shown.
        List<EditText> fields = views(activity, EditText.class);
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText(Integer.toString(port));
        fields.get(2).setText("tellalix");
        fields.get(4).setText("rdp-password");
        button(activity, "Open RDP desktop").performClick();
    }

    private static AlertDialog dialog(AlertDialog previous) throws Exception {
        // Polls until the newest dialog is a different object from previous, up to 10 seconds.
        Host.await("the certificate", 10_000, () -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Bitmap bitmap(ImageView screen) {
        // Null unless the screen shows a BitmapDrawable, which includes before the first frame.
        return screen.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) screen.getDrawable()).getBitmap() : null;
    }

    private static Bitmap frame(ImageView screen, Bitmap previous) throws Exception {
        // Bitmaps are compared by identity, so a new frame means a new Bitmap object.
        Host.await("a frame", 10_000, () -> bitmap(screen) != null && bitmap(screen) != previous);
        return bitmap(screen);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at the view's centre, which the first test maps
        // to the middle of the desktop.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static String fingerprint(SelfSigned identity) throws Exception {
        // Uppercase hex pairs joined by colons over the SHA-256 of the DER certificate, the form
        // the dialog shows and the preferences store.
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(identity.certificate.getEncoded()));
    }

    private static TextView button(RdpActivity activity, String label) {
        // Returns the first visible TextView whose whole text matches, which includes buttons; a
        // missing label fails the test with its name.
        for (TextView view : views(activity, TextView.class)) if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("no " + label);
    }

    private static String text(RdpActivity activity) {
        StringBuilder out = new StringBuilder();
        // All visible text joined by newlines, for substring checks on status and error messages.
        for (TextView view : views(activity, TextView.class)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    private static <T extends View> List<T> views(RdpActivity activity, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // isShown is false for a hidden view or one under a hidden parent, so list positions count
        // visible views only.
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }
}
