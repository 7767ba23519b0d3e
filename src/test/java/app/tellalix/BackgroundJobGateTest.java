/*
 * Checks that BackgroundJobGate allows each step only from the right state, and two service cases:
 * a request the Android service never takes, which fails after its wait, and a service started
 * only to receive a stop, which still ends itself.
 */
package app.tellalix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.tellalix.host.Host;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobGateTest {
    @Test public void stopBeforeExecuteKeepsWorkFromStarting() {
        BackgroundJobGate gate = new BackgroundJobGate();
        // execute() before queue() is refused.
        assertFalse(gate.execute());
        assertTrue(gate.queue());
        // Once queued, a second queue, expiring and events are all refused.
        assertFalse(gate.queue() || gate.expirePending() || gate.acceptsEvents());
        // block() stops the queued job before it runs, so execute() afterwards fails.
        assertTrue(gate.block());
        assertFalse(gate.execute() || gate.acceptsEvents());
        assertTrue(gate.finish());
        // Each ending step succeeds only once.
        assertFalse(gate.block() || gate.finish());

        BackgroundJobGate running = new BackgroundJobGate();
        assertTrue(running.queue() && running.execute() && running.acceptsEvents());
        assertTrue(running.finish() && running.done() && !running.acceptsEvents());
    }

    @Test public void requestThatNoServiceTakesFailsAfterItsWait() throws Exception {
        Host.install();
        LinkedBlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        BackgroundWorkRuntime.get(RuntimeEnvironment.getApplication()).start("r1",
                new HttpTransport.Spec("http://127.0.0.1:9", null, "k", "GET", "/api/x", null, false, true, false),
                null, null, (type, message) -> { if (type.equals("NativeResult")) results.add(message); });
        // The service start is asked for but never created, as when Android refuses it.
        shadowOf(Looper.getMainLooper()).idle();
        // No result within nine seconds; the wait runs out and the error arrives within the next
        // three.
        assertNull(results.poll(9, TimeUnit.SECONDS));
        JSONObject error = results.poll(3, TimeUnit.SECONDS).getJSONObject("error");
        assertTrue(error.getString("message").startsWith("Android did not start the background service."));
        assertEquals("background_stopped", error.getString("code"));
    }

    @Test public void stopTapThatCreatesANewServiceStillEndsIt() throws Exception {
        Host.install();
        // As when Stop on phone is tapped just as the service let go after the last request.
        BackgroundWorkService service = Robolectric.buildService(BackgroundWorkService.class,
                new Intent().setAction("app.tellalix.STOP_PHONE_WORK")).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Within two seconds the service has stopped itself instead of staying up.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
