/*
 * Tracks one request's lifecycle as a synchronized state machine. Each transition method returns
 * true only for the caller that actually changed the phase, so racing threads can tell which of
 * them owns the next step.
 */
package app.tellalix;

/** Closes late events after a request has been blocked, canceled, or finished. */
final class BackgroundJobGate {
    private enum Phase { PENDING, QUEUED, EXECUTING, BLOCKED, DONE }

    private Phase phase = Phase.PENDING;

    synchronized boolean queue() {
        if (phase != Phase.PENDING) return false;
        phase = Phase.QUEUED;
        return true;
    }

    synchronized boolean execute() {
        if (phase != Phase.QUEUED) return false;
        phase = Phase.EXECUTING;
        return true;
    }

    synchronized boolean expirePending() {
        if (phase != Phase.PENDING) return false;
        phase = Phase.BLOCKED;
        return true;
    }

    /**
     * Unlike expirePending, this moves any unfinished phase, including EXECUTING, to BLOCKED,
     * which stops events while finish can still succeed once.
     */
    synchronized boolean block() {
        if (phase == Phase.DONE) return false;
        phase = Phase.BLOCKED;
        return true;
    }

    synchronized boolean finish() {
        if (phase == Phase.DONE) return false;
        phase = Phase.DONE;
        return true;
    }

    synchronized boolean done() { return phase == Phase.DONE; }
    synchronized boolean acceptsEvents() { return phase == Phase.EXECUTING; }
    synchronized boolean pending() { return phase == Phase.PENDING; }
}
