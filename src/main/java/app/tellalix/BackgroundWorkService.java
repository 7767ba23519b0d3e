/*
 * Keeps requests handled by BackgroundWorkRuntime running as a foreground service. begin starts
 * it, onCreate registers a low-importance channel and promotes the service, and each start either
 * gives the service to the runtime through ready or handles the notification's Stop action. The
 * runtime calls refresh as work changes, and with no active work a one-second idle check lets the
 * runtime claim idleness before the service leaves foreground and stops. A failed promotion, the
 * time limit and onDestroy all set stopping and leave foreground, so acceptingWork then reports
 * false.
 */
package app.tellalix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.UUID;

public final class BackgroundWorkService extends Service {
    private static final int NOTIFICATION = 401;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms. This caps the wake lock and also delays the limit
     * runnable by the same amount.
     */
    private static final long LIMIT = 6L * 60L * 60L * 1_000L;
    private static final String CHANNEL = "background_work_v1";
    private static final String RUN = "app.tellalix.RUN";
    private static final String STOP = "app.tellalix.STOP_PHONE_WORK";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is random for each instance, so a Stop intent only cancels work when its extra matches
     * this instance's token.
     */
    private final String stopToken = UUID.randomUUID().toString();
    /**
     * stopSelfResult uses the newest start id, so the stop is refused if a later start command
     * arrived after this start.
     */
    private final Runnable idle = () -> { if (this.runtime != null && this.runtime.claimIdle(this)) { leaveForeground(); stopSelfResult(this.latestStart); } };
    private final Runnable limit = this::timeout;
    private BackgroundWorkRuntime runtime;
    private PowerManager.WakeLock wakeLock;
    private volatile boolean foreground;
    private volatile boolean stopping;
    private int latestStart;

    static void begin(Context context) {
        context.startForegroundService(new Intent(context, BackgroundWorkService.class).setAction(RUN));
    }

    /**
     * Work is accepted only while promoted and before any shutdown path has set stopping.
     */
    boolean acceptingWork() { return foreground && !stopping; }

    @Override public void onCreate() {
        super.onCreate();
        runtime = BackgroundWorkRuntime.get(this);
        NotificationManager notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Assistant work", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Shows when Pocket Work is continuing a request on your phone.");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notifications.createNotificationChannel(channel);
        enterForeground();
    }

    private boolean enterForeground() {
        // A repeated call is harmless once promoted, and after stopping has been set promotion is
        // never retried.
        if (foreground) return true;
        if (stopping) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTIFICATION, notification());
            foreground = true;
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TellaLix:BackgroundWork");
            // Because the lock is not reference-counted, the single release in leaveForeground
            // frees it however often it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(LIMIT);
            main.postDelayed(limit, LIMIT);
            return true;
        } catch (Exception ignored) {
            stopping = true;
            leaveForeground();
            stopSelf();
            runtime.cancelAll("interrupted", "Android could not keep this request in a foreground service. Check app battery settings and reopen the conversation to review saved work.");
            return false;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        latestStart = startId;
        // With START_NOT_STICKY, the system does not recreate the service with a null intent after
        // it is killed.
        if (!enterForeground()) { stopSelf(startId); return START_NOT_STICKY; }
        // A new start cancels any pending idle stop so that it cannot end the service underneath
        // new work.
        main.removeCallbacks(idle);
        if (intent != null && STOP.equals(intent.getAction())) {
            if (stopToken.equals(intent.getStringExtra("stopToken")))
                runtime.cancelAll("cancelled", "Stopped on this phone. Work already running on your computer may continue there.");
            // Even a Stop intent whose token does not match refreshes the state and does not call
            // ready.
            refresh();
            return START_NOT_STICKY;
        }
        runtime.ready(this);
        return START_NOT_STICKY;
    }

    private Notification notification() {
        // If the app has no drawable named ic_work, the lookup returns 0 and the platform sync
        // icon is used.
        int icon = getResources().getIdentifier("ic_work", "drawable", getPackageName());
        if (icon == 0) icon = android.R.drawable.stat_notify_sync;
        PendingIntent open = PendingIntent.getActivity(this, 400,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The token is also put in the data URI, and data takes part in PendingIntent matching, so
        // each instance's stop intent is distinct.
        PendingIntent stop = PendingIntent.getService(this, 401,
                new Intent(this, BackgroundWorkService.class).setAction(STOP).setData(Uri.parse("tellalix-stop:" + stopToken)).putExtra("stopToken", stopToken),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification publicVersion = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon).setContentTitle("Pocket Work is active").setContentIntent(open).build();
        // At least 1, so the text never reports zero requests while the notification is shown.
        int active = runtime == null ? 1 : Math.max(1, runtime.activeCount());
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle("Pocket Work is working")
                .setContentText(active == 1 ? "Continuing your request. You can lock the phone." : "Continuing " + active + " requests on this phone.")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .addAction(new Notification.Action.Builder(null, "Stop on phone", stop).build())
                .build();
    }

    void refresh() {
        // Posting runs the check on the main thread, in order with the idle and limit runnables.
        main.post(() -> {
            if (!foreground) return;
            main.removeCallbacks(idle);
            // With no work left, the one-second idle delay lets new work arrive before the runtime
            // is asked to claim idleness.
            if (runtime.activeCount() == 0) main.postDelayed(idle, 1_000L);
            else getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
        });
    }

    private void timeout() {
        // The guard means the timeout path cancels work only once, even when both the posted limit
        // and onTimeout fire.
        if (stopping) return;
        stopping = true;
        leaveForeground();
        stopSelf();
        if (runtime != null) runtime.cancelAll("interrupted", "Android's background work time limit was reached. Saved updates are available; the request was not automatically repeated.");
    }

    private void leaveForeground() {
        foreground = false;
        main.removeCallbacks(idle);
        main.removeCallbacks(limit);
        stopForeground(STOP_FOREGROUND_REMOVE);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * The system calls this when the foreground service type's time allowance ends, and it is
     * handled like the six-hour limit.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        timeout();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        stopping = true;
        // This drops every pending idle, limit and refresh post from this handler before
        // foreground is released.
        main.removeCallbacksAndMessages(null);
        leaveForeground();
        if (runtime != null) runtime.serviceDestroyed(this);
        super.onDestroy();
    }
}
