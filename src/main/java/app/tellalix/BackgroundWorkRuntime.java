/*
 * Runs HTTP requests in the background under an Android service, with at most 16 live at once, and
 * can journal each one so a later screen can recover it. start registers a job, optionally writes
 * its journal record, and asks the service to start; ready then hands each pending job to the
 * worker pool. Transport events pass through incoming to the journal and listeners, and finish
 * writes the terminal record, notifies everyone once and releases the job. stop forces an early
 * end through the job's gate, and attach and replay stream saved journal entries before
 * subscribing a listener to live ones.
 */
package app.tellalix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundWorkRuntime {
    /**
     * Receives either a "NativeEvent" message for streamed events or a "NativeResult" message for
     * a final outcome.
     */
    interface Listener { void dispatch(String type, JSONObject message); }

    /**
     * Holds per-request state; its monitor guards the subscriptions, the sequence and the order of
     * gate checks against journal writes.
     */
    private static final class Job {
        final String requestId, jobId;
        final boolean host;
        final Object bridgeId;
        final BackgroundJobGate gate = new BackgroundJobGate();
        final List<Subscription> subscriptions = new ArrayList<>();
        /**
         * Held weakly, so a screen that is gone can be collected while its job keeps running.
         */
        WeakReference<Listener> original;
        volatile HttpTransport transport;
        /**
         * Sequence of the last journal entry written for this job, reported to subscribers at the
         * end.
         */
        long sequence;
        /**
         * Set by stop; once set, these override whatever status and message the worker would
         * report.
         */
        volatile String forcedStatus, forcedMessage;

        Job(Object id, String jobId, boolean host, Listener listener) {
            // requestId is the string key for the maps, while bridgeId keeps the caller's original
            // id object for replies.
            requestId = id.toString(); bridgeId = id; this.jobId = jobId; this.host = host;
            original = new WeakReference<>(listener);
        }
    }

    private static final class Subscription {
        final WeakReference<Listener> listener;
        final Object id;
        /**
         * Sequence of the last entry this subscriber has seen; deliver skips anything at or below
         * it.
         */
        long sequence;
        Subscription(Listener listener, Object id, long sequence) {
            this.listener = new WeakReference<>(listener); this.id = id; this.sequence = sequence;
        }
    }

    private static BackgroundWorkRuntime instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final ScheduledExecutorService startupChecks = Executors.newSingleThreadScheduledExecutor();
    /**
     * Live jobs keyed by requestId; durable holds only journaled jobs, keyed by jobId.
     */
    private final ConcurrentHashMap<String, Job> requests = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Job> durable = new ConcurrentHashMap<>();
    private final Context context;
    private JobJournal journal;
    private volatile BackgroundWorkService service;
    /**
     * Count of live non-host jobs, changed only under settingsLock.
     */
    int activeApiRequests;
    final Object settingsLock = new Object();
    final SshConnection ssh = new SshConnection();

    static synchronized BackgroundWorkRuntime get(Context context) {
        if (instance == null) instance = new BackgroundWorkRuntime(context.getApplicationContext());
        return instance;
    }
    private BackgroundWorkRuntime(Context context) { this.context = context; }

    /**
     * Created on first use under the runtime's monitor, in the app's "background-jobs" directory.
     */
    private synchronized JobJournal journal() throws Exception {
        if (journal == null) journal = new JobJournal(new File(context.getFilesDir(), "background-jobs"));
        return journal;
    }

    void start(Object id, HttpTransport.Spec spec, JSONObject durableRequest, String hostIdentity, Listener listener)
            throws Exception {
        final Job job;
        synchronized (settingsLock) {
            if (requests.size() >= 16)
                throw new Exception("Too many requests are already running. Let one finish first.");
            if (requests.containsKey(id.toString())) throw new Exception("This request identifier is already active.");
            String jobId = null;
            if (durableRequest != null) {
                // Works on a copy, so the caller's object keeps its fields.
                durableRequest = new JSONObject(durableRequest.toString());
                jobId = durableRequest.getString("jobId");
                // The stored kind decides later which fields expected compares.
                durableRequest.put("kind", spec.host ? "host" : "api");
                if (spec.host) {
                    // A host job must match the saved host identity, and API-only fields are
                    // dropped from the record.
                    if (hostIdentity == null || !hostIdentity.equals(durableRequest.getString("hostIdentity")))
                        throw new Exception("The saved task belongs to another computer.");
                    durableRequest.remove("apiBaseUrl"); durableRequest.remove("apiProtocol");
                } else {
                    // An API job must match the saved base URL and protocol after validation, with
                    // "responses" as the default protocol.
                    if (!spec.base.equals(HttpTransport.validateApiBase(durableRequest.getString("apiBaseUrl"))))
                        throw new Exception("The saved task belongs to another API provider.");
                    if (!spec.apiProtocol.equals(HttpTransport.validateApiProtocol(
                            durableRequest.optString("apiProtocol", "responses"))))
                        throw new Exception("The saved task uses another API format.");
                    durableRequest.put("apiProtocol", spec.apiProtocol);
                    durableRequest.put("apiBaseUrl", spec.base);
                    durableRequest.remove("hostIdentity"); durableRequest.remove("hostThreadId");
                    durableRequest.remove("turnId");
                }
                // The record is created before the job is registered, so if this throws, no job,
                // map entry or counter change is left behind.
                journal().create(durableRequest);
            }
            job = new Job(id, jobId, spec.host, listener);
            job.transport = new HttpTransport(spec, (event, data) -> incoming(job, event, data));
            requests.put(job.requestId, job);
            if (jobId != null) durable.put(jobId, job);
            if (!spec.host) activeApiRequests++;
        }
        // expirePending succeeds only if the job is still PENDING after 10 seconds, meaning ready
        // never queued it.
        startupChecks.schedule(() -> {
            if (job.gate.expirePending()) {
                stop(job, "failed", "Android did not start the background service. No request was automatically retried. Open Pocket Work and start a new request when ready.");
            }
        }, 10, TimeUnit.SECONDS);
        main.post(() -> {
            // Skips the job if it was already queued, blocked or finished before this post ran.
            if (!job.gate.pending()) return;
            try {
                BackgroundWorkService current = service;
                if (current != null && current.acceptingWork()) ready(current);
                else BackgroundWorkService.begin(context);
            } catch (Exception ignored) {
                stop(job, "failed", "Android could not start background work. Keep Pocket Work open and check its battery settings before starting a new request.");
            }
        });
    }

    /**
     * Runs under the job's lock and drops events unless the gate is EXECUTING, so events arriving
     * after stop or finish are ignored.
     */
    private void incoming(Job job, String type, Object payload) throws Exception {
        synchronized (job) {
            if (!job.gate.acceptsEvents()) return;
            // The "background." prefix is kept for this class, which sends journal entries to
            // subscribers as "background.entry".
            if (type.startsWith("background.")) throw new Exception("The provider returned a reserved background event name.");
            JSONObject entry = null;
            if (job.jobId != null) {
                // The original listener gets the raw event, while subscribers get the journal
                // entry with its sequence.
                entry = journal().append(job.jobId, type, payload);
                job.sequence = entry.getLong("sequence");
            }
            Listener listener = job.original.get();
            if (listener != null) listener.dispatch("NativeEvent", HttpTransport.json(
                    "id", job.bridgeId, "type", "sse", "data", HttpTransport.json("event", type, "data", payload)));
            if (entry != null) deliver(job, entry);
        }
    }

    void ready(BackgroundWorkService started) {
        // Always runs on the main thread, re-posting itself if called from elsewhere.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> ready(started)); return;
        }
        if (!started.acceptingWork()) return;
        service = started;
        for (Job job : requests.values()) {
            // Only jobs moving from PENDING to QUEUED get a worker task, so repeated ready calls
            // never start a job twice.
            if (!job.gate.queue()) continue;
            workers.execute(() -> {
                final HttpTransport transport;
                synchronized (job) {
                    // Fails if stop blocked the job between queueing and running; stop has then
                    // already called finish.
                    if (!job.gate.execute()) return;
                    transport = job.transport;
                }
                try {
                    Object result = transport == null ? HttpTransport.json("done", true, "cancelled", true)
                            : transport.execute();
                    // A forced status wins; otherwise a cancelled transport gives "cancelled" and
                    // a normal return gives "completed".
                    finish(job, result, job.forcedStatus != null ? job.forcedStatus :
                            (transport != null && transport.isCancelled() ? "cancelled" : "completed"),
                            job.forcedMessage);
                } catch (Exception failure) {
                    finish(job, null, job.forcedStatus != null ? job.forcedStatus : "failed",
                            job.forcedMessage != null ? job.forcedMessage : safeMessage(failure));
                }
            });
        }
        started.refresh();
    }

    /**
     * Only the first caller passing gate.finish builds and sends the terminal outcome; a later
     * caller sets release to false so the finally block does not remove the job or change the
     * counter again.
     */
    private void finish(Job job, Object result, String status, String error) {
        boolean release = true;
        try {
        synchronized (job) {
            if (!job.gate.finish()) { release = false; return; }
            // Re-reading the forced values here covers a worker finish that races with stop.
            if (job.forcedStatus != null) { status = job.forcedStatus; error = job.forcedMessage; }
            if ("cancelled".equals(status) && error == null) result = HttpTransport.json("done", true, "cancelled", true);
            JSONObject terminal = error == null ? HttpTransport.json("result", result == null ? JSONObject.NULL : result)
                    : HttpTransport.json("error", HttpTransport.json("message", error));
            // Forced endings carry requiresForeground and code "background_stopped". For example,
            // stop(job, "cancelled", null) yields
            // {"result":{"done":true,"cancelled":true,"requiresForeground":true,"code":"background_stopped"}}.
            if (job.forcedStatus != null) {
                if (error != null)
                    terminal.getJSONObject("error").put("requiresForeground", true).put("code", "background_stopped");
                else {
                    JSONObject resultObject = terminal.optJSONObject("result");
                    // A result that is not a JSON object is replaced by {"done":true} so the flags
                    // have somewhere to go.
                    if (resultObject == null) { resultObject = HttpTransport.json("done", true); terminal.put("result", resultObject); }
                    resultObject.put("requiresForeground", true).put("code", "background_stopped");
                }
            }
            if (job.jobId != null) {
                try {
                    JSONObject entry = journal().complete(job.jobId, status, terminal);
                    job.sequence = entry.getLong("sequence");
                    deliver(job, entry);
                } catch (Exception savingFailure) {
                    status = "failed";
                    terminal = HttpTransport.json("error", HttpTransport.json("message",
                            "The request ended, but its recovery record could not be saved. Keep this screen open to preserve the displayed answer."));
                    if (job.forcedStatus != null)
                        terminal.getJSONObject("error").put("requiresForeground", true).put("code", "background_stopped");
                }
            }
            Listener listener = job.original.get();
            if (listener != null) {
                // The bridge id goes on a copy, leaving terminal itself untouched.
                JSONObject copy = new JSONObject(terminal.toString());
                copy.put("id", job.bridgeId);
                listener.dispatch("NativeResult", copy);
            }
            for (Subscription subscription : job.subscriptions) {
                Listener subscriber = subscription.listener.get();
                if (subscriber != null) {
                    // Subscribers get a short summary with status and lastSequence instead of the
                    // full terminal.
                    JSONObject completed = HttpTransport.json("done", true, "status", status,
                            "lastSequence", job.sequence);
                    if (job.forcedStatus != null)
                        completed.put("requiresForeground", true).put("code", "background_stopped");
                    subscriber.dispatch("NativeResult", HttpTransport.json("id", subscription.id,
                            "result", completed));
                }
            }
            job.subscriptions.clear();
            job.original.clear();
            job.transport = null;
        }
        } catch (Exception ignored) {
            // A failed delivery is dropped; the job is still released below.
        } finally {
            if (release) {
                // The two-argument remove only succeeds while the map still holds this job, so the
                // counter is decremented once per registered API job.
                if (requests.remove(job.requestId, job)) {
                    if (job.jobId != null) durable.remove(job.jobId, job);
                    if (!job.host) synchronized (settingsLock) { activeApiRequests--; }
                }
                // Runs even when delivery threw, so the service always sees the job released.
                BackgroundWorkService active = service;
                if (active != null) active.refresh();
            }
        }
    }

    private void deliver(Job job, JSONObject entry) throws Exception {
        long sequence = entry.getLong("sequence");
        // Walks backwards so that removing a dead subscription by index skips nothing; a
        // subscriber at sequence 5 gets entry 6 but not a repeated 5.
        for (int i = job.subscriptions.size() - 1; i >= 0; i--) {
            Subscription subscription = job.subscriptions.get(i);
            Listener listener = subscription.listener.get();
            if (listener == null) job.subscriptions.remove(i);
            else if (sequence > subscription.sequence) {
                listener.dispatch("NativeEvent", HttpTransport.json("id", subscription.id, "type", "sse",
                        "data", HttpTransport.json("event", "background.entry", "data", entry)));
                subscription.sequence = sequence;
            }
        }
    }

    JSONObject list() throws Exception { return HttpTransport.json("jobs", journal().list()); }

    /**
     * Checks a saved record against what the caller expects: base URL and protocol for API jobs,
     * host identity otherwise.
     */
    private static void expected(JSONObject job, JSONObject request) throws Exception {
        if ("api".equals(job.getString("kind"))) {
            if (!job.getString("apiBaseUrl").equals(HttpTransport.validateApiBase(
                    request.getString("expectedApiBaseUrl"))))
                throw new Exception("This recovery record belongs to another API provider.");
            if (!job.optString("apiProtocol", "responses").equals(HttpTransport.validateApiProtocol(
                    request.optString("expectedApiProtocol", "responses"))))
                throw new Exception("This recovery record uses another API format.");
        } else if (!job.getString("hostIdentity").equals(request.getString("expectedHostIdentity"))) {
            throw new Exception("This recovery record belongs to another computer.");
        }
    }

    void attach(Object id, JSONObject request, Listener listener) throws Exception {
        String jobId = request.getString("jobId");
        long after = request.optLong("afterSequence", 0);
        // afterSequence defaults to 0, which replays from the start.
        if (after < 0) throw new Exception("Invalid recovery position.");
        Job active;
        synchronized (settingsLock) { active = durable.get(jobId); }
        if (active != null) {
            // Replaying under the job's lock stops incoming from appending entries between the
            // replay and the subscription being added.
            synchronized (active) {
                Subscription subscription = replay(id, request, listener, after);
                // A null subscription means the record was already terminal; a job whose gate is
                // done gets no subscription either.
                if (subscription != null && !active.gate.done()) active.subscriptions.add(subscription);
            }
            return;
        }
        // With no live job, a record not yet marked terminal is closed as "interrupted" before
        // replay, so replay ends with a final result.
        JSONObject job = journal().get(jobId); expected(job, request);
        if (!job.optBoolean("terminal", false)) {
            journal().complete(jobId, "interrupted", HttpTransport.json("error", HttpTransport.json("message",
                    "This request is no longer running. Saved updates are available; it was not automatically repeated.")));
        }
        replay(id, request, listener, after);
    }

    private Subscription replay(Object id, JSONObject request, Listener listener, long after) throws Exception {
        JSONObject page;
        do {
            // Each page starts after the last sequence sent and is checked again with expected.
            page = journal().read(request.getString("jobId"), after); expected(page.getJSONObject("job"), request);
            JSONArray entries = page.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                listener.dispatch("NativeEvent", HttpTransport.json("id", id, "type", "sse",
                        "data", HttpTransport.json("event", "background.entry", "data", entries.getJSONObject(i))));
                after = entries.getJSONObject(i).getLong("sequence");
            }
        } while (page.optBoolean("hasMore", false));
        JSONObject job = page.getJSONObject("job");
        if (page.optBoolean("terminal", false)) {
            listener.dispatch("NativeResult", HttpTransport.json("id", id, "result", HttpTransport.json(
                    "done", true, "status", job.getString("status"), "lastSequence", page.getLong("lastSequence"))));
            return null;
        }
        // The subscription starts at the last replayed sequence: after replaying 1 through 3, live
        // delivery forwards only 4 and later.
        return new Subscription(listener, id, after);
    }

    /**
     * Returns false when no live job has this request id.
     */
    boolean cancel(String requestId) {
        Job job = requests.get(requestId);
        if (job == null) return false;
        stop(job, "cancelled", null); return true;
    }

    JSONObject cancelSaved(JSONObject request) throws Exception {
        // The record is checked first, so a mismatch throws before anything is stopped.
        expected(journal().get(request.getString("jobId")), request);
        // Cancels only a live job, whose record then ends as cancelled; a finished record is left
        // as it is. The reply says whether anything was running.
        Job active = durable.get(request.getString("jobId"));
        if (active != null) stop(active, "cancelled", null);
        return HttpTransport.json("cancelled", active != null);
    }

    JSONObject ack(JSONObject request) throws Exception {
        expected(journal().get(request.getString("jobId")), request);
        // The reply is sent only after validation and journal().ack return without throwing.
        journal().ack(request.getString("jobId")); return HttpTransport.json("removed", true);
    }

    /**
     * block succeeds once, before DONE, and the forced fields are set under the same lock the
     * worker uses. The transport is cancelled outside the lock, and then whichever of this finish
     * and the worker's finish passes the gate first ends the job.
     */
    private void stop(Job job, String status, String message) {
        HttpTransport transport;
        synchronized (job) {
            if (!job.gate.block()) return;
            job.forcedStatus = status; job.forcedMessage = message; transport = job.transport;
        }
        if (transport != null) transport.cancel();
        finish(job, null, status, message);
    }
    void cancelHost() {
        // Only host jobs are stopped; API jobs keep running.
        for (Job job : requests.values()) if (job.host) stop(job, "cancelled", "The desktop connection was changed or disconnected.");
    }
    void cancelAll(String status, String message) { for (Job job : requests.values()) stop(job, status, message); }
    int activeCount() { return requests.size(); }
    /**
     * Releases the service slot only when no request is live and no other service instance holds
     * it.
     */
    boolean claimIdle(BackgroundWorkService current) {
        synchronized (settingsLock) {
            // An instance that never took work, such as one a late Stop tap created, may stop too.
            if ((service != null && service != current) || !requests.isEmpty()) return false;
            service = null; return true;
        }
    }
    /**
     * A stale instance being destroyed is ignored; otherwise every live job ends as interrupted.
     */
    void serviceDestroyed(BackgroundWorkService current) {
        synchronized (settingsLock) {
            if (service != current) return;
            service = null;
        }
        cancelAll("interrupted", "Android stopped the background service. The request was not automatically repeated. Reopen the conversation to review what was saved.");
    }
    /**
     * Unhooks a listener from every live job without stopping the jobs, and also drops
     * subscriptions whose listener was collected.
     */
    void detach(Listener listener) {
        for (Job job : requests.values()) synchronized (job) {
            if (job.original.get() == listener) job.original.clear();
            job.subscriptions.removeIf(subscription -> subscription.listener.get() == null || subscription.listener.get() == listener);
        }
    }
    boolean serviceRunning() { return service != null; }

    /**
     * TLS and timeout failures get fixed texts; other messages are cut to 2000 characters, and a
     * null or empty message gets a generic text.
     */
    static String safeMessage(Exception e) {
        if (e instanceof SSLException) return "The server’s TLS certificate could not be verified. Use a valid HTTPS certificate.";
        if (e instanceof SocketTimeoutException) return "The connection timed out. Check your internet or Linux host connection.";
        String message = e.getMessage();
        return message == null || message.isEmpty() ? "The action could not be completed." : message.substring(0, Math.min(message.length(), 2000));
    }
}
