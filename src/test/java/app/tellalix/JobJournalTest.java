/*
 * Checks JobJournal, which stores background jobs under a root folder, one job-<id> directory each
 * with meta.json and an events.ndjson log. The tests cover sequence numbers, terminal results and
 * acknowledgement, the per-job, total and job-count limits, and recovery when a journal is
 * reopened over torn, stray or damaged files. Each test uses a fresh TemporaryFolder. The static
 * helpers meta, failure and fails are also imported by the other rule tests.
 */
package app.tellalix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.*;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobJournalTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static JSONObject meta(String id) throws Exception {
        return new JSONObject().put("jobId", id).put("chatId", "chat").put("kind", "api");
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so each call can be written as a
     * lambda.
     */
    interface Call { void run() throws Exception; }

    /** The message a call fails with, or null; shared by the rule tests. */
    static String failure(Call call) {
        // An exception without a message also gives null.
        try { call.run(); return null; } catch (Exception e) { return e.getMessage(); }
    }

    /** Each call fails with a message that starts so. */
    static void fails(String start, Call... calls) {
        // Every call runs on its own, and the assertion reports the message it actually got.
        for (Call call : calls) { String message = failure(call); assertTrue(message, message != null && message.startsWith(start)); }
    }

    @Test public void sequenceTerminalAndAck() throws Exception {
        JobJournal journal = new JobJournal(folder.getRoot());
        // The returned metadata leaves out the secret field.
        assertFalse(journal.create(meta("a").put("secret", "key")).has("secret"));
        fails("This background job already exists.", () -> journal.create(meta("a")));
        // Sequence numbers start at 1 and go up by one with each record.
        assertEquals(1, journal.append("a", "delta", "x").getLong("sequence"));
        assertEquals(2, journal.append("a", "delta", new JSONObject()).getLong("sequence"));
        fails("A terminal event needs a result object.", () -> journal.append("a", "background.result", "done"));
        fails("Invalid background job result status.", () -> journal.complete("a", "running", null));
        fails("A running background job cannot be acknowledged.", () -> journal.ack("a"));
        // complete takes the next sequence. The result's own "status" field does not become the
        // job status, which stays "completed" below.
        assertEquals(3, journal.complete("a", "completed", new JSONObject().put("status", "failed")).getLong("sequence"));
        fails("This background job has already finished.", () -> journal.append("a", "delta", null));

        // Entries after sequence 1 are 2 and 3, so the page has two entries, ends at 3 and is
        // terminal. A position past the last sequence is refused.
        JSONObject page = journal.read("a", 1);
        assertEquals(2, page.getJSONArray("entries").length());
        assertEquals(3, page.getLong("lastSequence"));
        assertTrue(page.getBoolean("terminal") && !page.getBoolean("hasMore"));
        fails("Invalid saved-event position.", () -> journal.read("a", 4));
        // A new journal on the same root reads the status back from disk.
        assertEquals("completed", new JobJournal(folder.getRoot()).get("a").getString("status"));
        // Acknowledging deletes the job's directory and leaves the root empty.
        journal.ack("a");
        fails("Background job not found.", () -> journal.get("a"));
        assertArrayEquals(new String[0], folder.getRoot().list());
    }

    @Test public void perJobAndTotalLimitsKeepTheirReserves() throws Exception {
        // 16 KiB metadata reserve + 4 KiB terminal reserve leave 4096 bytes of running events per job.
        long perJob = (16 << 10) + 8192, total = 2 * (20 << 10) + 4096;
        JobJournal journal = new JobJournal(folder.getRoot(), perJob, total, 3);
        journal.create(meta("a"));
        journal.create(meta("b"));
        String limit = "Background output exceeded the saved-history limit.", full = "Background history is full.";
        // Two jobs each reserve 20 KiB, which is 40,960 bytes, leaving 4,096; a third job needs
        // another 20,480.
        fails(full, () -> journal.create(meta("c")));
        journal.append("a", "delta", "x".repeat(3000));
        // 3,000 plus 1,100 is 4,100 bytes, already over the 4,096 running bytes before any record
        // overhead.
        fails(limit, () -> journal.append("a", "delta", "x".repeat(1100)));
        // The per-job room would take this, the total cannot.
        fails(limit, () -> journal.append("b", "delta", "x".repeat(3000)));
        journal.complete("b", "cancelled", null);
        // A terminal record may use the 4 KiB held back for it.
        journal.complete("a", "completed", "x".repeat(4000));

        // With four times the total, only the count of 2 stops the third job.
        JobJournal two = new JobJournal(folder.newFolder(), perJob, total * 4, 2);
        two.create(meta("a"));
        two.create(meta("b"));
        fails(full, () -> two.create(meta("c")));
    }

    @Test public void reopenCutsTornTailAndInterruptsUnfinishedJobs() throws Exception {
        File root = folder.getRoot();
        JobJournal journal = new JobJournal(root);
        journal.create(meta("a"));
        journal.append("a", "delta", "kept");
        File log = new File(root, "job-a/events.ndjson");
        long committed = log.length();
        // A partial record without its newline stands for a write cut off mid-line.
        Files.write(log.toPath(), "{\"sequence\":2,\"ev".getBytes(), StandardOpenOption.APPEND);
        new File(root, ".ack-old").mkdir();
        new File(root, "job-empty").mkdir();
        new File(root, "job-empty/events.ndjson").createNewFile();

        JobJournal reopened = new JobJournal(root);
        // Reopening removes the stray .ack-old directory and the job whose event log is empty.
        assertArrayEquals(new String[] {"job-a"}, root.list());
        JSONObject page = reopened.read("a", 0);
        assertEquals("interrupted", page.getJSONObject("job").getString("status"));
        JSONObject last = page.getJSONArray("entries").getJSONObject(1);
        assertTrue(last.getJSONObject("data").getString("error").startsWith("Android stopped the previous background request."));
        // The new length is the committed length plus the interruption record and its newline, so
        // the torn bytes were cut before that record was appended.
        assertEquals(committed + last.toString().length() + 1, log.length());
    }

    @Test public void damagedHistoryIsKept() throws Exception {
        File root = folder.getRoot();
        new JobJournal(root).create(meta("a"));
        File log = new File(root, "job-a/events.ndjson");
        // A line that is not JSON, and a first record numbered 2 instead of 1.
        String[][] cases = {
            {"not json\n", "Saved background history is damaged"},
            {"{\"sequence\":2,\"event\":\"e\",\"data\":1}\n", "Saved background events are inconsistent"},
        };
        for (String[] damaged : cases) {
            Files.writeString(log.toPath(), damaged[0]);
            fails(damaged[1], () -> new JobJournal(root));
            // Opening fails but leaves the damaged file exactly as it was.
            assertEquals(damaged[0], Files.readString(log.toPath()));
        }
        // Without meta.json the job directory is incomplete; the journal refuses to open and keeps
        // the log.
        new File(root, "job-a/meta.json").delete();
        fails("An incomplete background journal needs review", () -> new JobJournal(root));
        assertTrue(log.exists());
    }
}
