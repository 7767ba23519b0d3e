package app.tellalix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The parts of a phone that Robolectric does not play, filled in for the tests and the start:
 * the key store, a fresh process for each run, and Android's creating and starting of the
 * services that the app asks for.
 */
public final class Host {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    private Host() {}

    /** Call first in each test, on the main thread of a Robolectric run. */
    public static void install() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
        SERVICES.clear();
        newProcess();
    }

    /** What a process restart leaves behind: the app's files only, none of its objects. */
    public static void newProcess() throws Exception {
        Class<?> runtime = Class.forName("app.tellalix.BackgroundWorkRuntime");
        Field instance = runtime.getDeclaredField("instance");
        instance.setAccessible(true);
        synchronized (runtime) { instance.set(null, null); }
        SERVICES.clear();
    }

    /**
     * Runs what is posted to the main thread, then creates and starts each service that the app
     * started since, delivering later starts to the running instance, and destroys a service that
     * stopped itself, as Android does.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = SERVICES.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                SERVICES.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (String name : SERVICES.keySet().toArray(new String[0])) {
            ServiceController<? extends Service> controller = SERVICES.get(name);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                SERVICES.remove(name);
                controller.destroy();
            }
        }
    }

    /** The running instance of a service class, or null. */
    public static Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** Keeps the main thread and services going until the condition holds, or fails. */
    public static void await(String what, long millis, BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + millis * 1_000_000L;
        while (true) {
            runServices();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > deadline) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
