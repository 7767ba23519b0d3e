/*
 * Keeps a durable, size-bounded history of background jobs on disk. Each job has its own directory
 * holding a meta.json metadata file and an events.ndjson log with one JSON record per line. The
 * constructor rebuilds the in-memory job map by scanning every job directory and trimming a
 * crash-truncated final line. It then appends an interrupted result to each job that was still
 * running. create, append and complete write to disk and fsync before updating in-memory counters.
 * usage charges each job its log bytes plus a metadata reserve, and a running job also a terminal
 * reserve. ack renames a finished job aside, then deletes it.
 */
package app.tellalix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable bounded JSONL journal for app background jobs. */
public final class JobJournal {
  public static final int MAX_JOBS = 16;
  /**
   * 64L << 20 is 67,108,864 bytes (64 MiB). The long literal keeps the shift in 64-bit arithmetic.
   */
  public static final long MAX_JOB_BYTES = 64L << 20;
  /**
   * 134,217,728 bytes (128 MiB) across all jobs, reserves included.
   */
  public static final long MAX_TOTAL_BYTES = 128L << 20;
  /**
   * Caps how many records one read call returns.
   */
  private static final int MAX_ENTRIES = 512;
  /**
   * Soft 1 MiB cap on the encoded size of one read page. The first record of a page is admitted
   * even if it is larger.
   */
  private static final int MAX_COPY_BYTES = 1 << 20;
  /**
   * 16 KiB charged to every job for its metadata. It is also the hard size limit for meta.json and
   * leftover .meta- files.
   */
  private static final int META_RESERVE = 16 << 10;
  /**
   * 4 KiB held back while a job is running, so its background.result record still fits under both
   * limits.
   */
  private static final int TERMINAL_RESERVE = 4 << 10;
  /**
   * Whitelist: create copies only these keys from the caller's object; everything else is dropped.
   */
  private static final String[] KEYS = {"jobId", "chatId", "kind", "apiBaseUrl", "apiProtocol",
      "hostIdentity", "hostThreadId", "turnId"};

  private final File directory;
  /**
   * Insertion order makes list return jobs in the order they were loaded or created.
   */
  private final Map<String, Job> jobs = new LinkedHashMap<>();
  private final long perJobLimit, totalLimit;
  private final int maxJobs;

  public JobJournal(File directory) throws Exception {
    this(directory, MAX_JOB_BYTES, MAX_TOTAL_BYTES, MAX_JOBS);
  }

  /**
   * With META_RESERVE at 16,384, perJobLimit must exceed 20,480. The total must be at least one
   * job's limit, and maxJobs must be in 1..16.
   */
  JobJournal(File directory, long perJobLimit, long totalLimit, int maxJobs) throws Exception {
    if (perJobLimit <= META_RESERVE + 4096L || totalLimit < perJobLimit || maxJobs < 1
        || maxJobs > MAX_JOBS) throw new IllegalArgumentException("Invalid journal limits.");
    this.directory = directory;
    this.perJobLimit = perJobLimit;
    this.totalLimit = totalLimit;
    this.maxJobs = maxJobs;
    // An existing path is reused; the check below rejects it unless it is a real directory.
    if (!directory.exists() && !directory.mkdirs())
      throw new IOException("Background history could not be created.");
    // NOFOLLOW_LINKS makes a symlink to a directory fail the first test as well.
    if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
        || Files.isSymbolicLink(directory.toPath()))
      throw new IOException("Background history must use a private directory.");
    privatePermissions(directory, true);
    File[] entries = directory.listFiles();
    if (entries == null) throw new IOException("Background history could not be read.");
    // Leftover .ack- directories come from an ack that stopped after its rename, and are finished
    // off here. Names that start with neither prefix are ignored.
    for (File entry : entries) {
      if (entry.getName().startsWith(".ack-")
          && Files.isDirectory(entry.toPath(), LinkOption.NOFOLLOW_LINKS)) {
        removeFiles(entry);
        continue;
      }
      if (!entry.getName().startsWith("job-")) continue;
      if (!Files.isDirectory(entry.toPath(), LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Invalid background history entry.");
      // Checked before the entry is loaded, so one job too many fails the whole open instead of
      // being silently skipped.
      if (jobs.size() >= maxJobs) throw new IOException(
          "Too many saved background jobs. Open the app to review them.");
      File meta = new File(entry, "meta.json");
      // create makes the directory and an empty log before writing meta.json, so a directory
      // without meta.json is one create never finished.
      if (!meta.exists()) {
        File[] children = entry.listFiles();
        boolean recoverable = children != null;
        if (children != null) for (File child : children) {
          if (!Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS)
              || (child.getName().equals("events.ndjson") ? child.length() != 0
              : !child.getName().startsWith(".meta-") || child.length() > META_RESERVE))
            recoverable = false;
        }
        if (!recoverable) throw new IOException(
            "An incomplete background journal needs review; it has not been discarded.");
        // Only an empty crash remnant or an abandoned temporary metadata file is removed.
        removeFiles(entry);
        continue;
      }
      // meta.json is present, so any .meta- file is an abandoned temporary from saveMetadata and
      // is deleted.
      JSONObject metadata = readMetadata(meta);
      File[] children = entry.listFiles();
      if (children != null) for (File child : children) {
        if (child.getName().startsWith(".meta-")
            && Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS))
          Files.delete(child.toPath());
      }
      String id = required(metadata, "jobId", 128);
      validateId(id);
      // The directory name must be exactly "job-" plus the stored id. This ties the on-disk name
      // to the metadata.
      if (!entry.getName().equals("job-" + id) || jobs.containsKey(id))
        throw new IOException("Invalid background job identity.");
      Job job = new Job();
      job.directory = entry;
      job.log = new File(entry, "events.ndjson");
      job.metadata = metadata;
      regular(job.log);
      // Cheap size check before scanning the whole log.
      if (job.log.length() + META_RESERVE > perJobLimit)
        throw new IOException("Saved background history exceeds its limit.");
      // A null visitor makes scan validate every record and only report counts and the final
      // status.
      Scan scan = scan(job, null);
      job.bytes = scan.committedBytes;
      job.sequence = scan.sequence;
      job.status = scan.status;
      if (scan.incompleteTail) {
        // Only this file's final incomplete line can be associated with a crash. A malformed
        // newline-terminated or oversized record remains damaged and is never discarded.
        try (RandomAccessFile file = new RandomAccessFile(job.log, "rw")) {
          // Drops only the bytes after the last newline, so committedBytes again equals the file
          // length.
          file.setLength(scan.committedBytes);
          file.getFD().sync();
        }
      }
      jobs.put(id, job);
    }
    // Usage still counts TERMINAL_RESERVE for running jobs here, so the interrupted results
    // written below are already paid for.
    if (usage() > totalLimit)
      throw new IOException("Saved background history exceeds its total limit.");
    // A prior process cannot continue a request after process death. Preserve its saved output
    // and make that nonretryable state durable so later turns cannot treat it as active.
    for (Job job : new ArrayList<>(jobs.values())) {
      if (!job.terminal()) complete(job.metadata.getString("jobId"), "interrupted",
          new JSONObject().put("error",
              "Android stopped the previous background request. Saved updates are available; "
                  + "the request was not retried."));
    }
  }

  /** Stores validated non-secret metadata and returns the public summary. */
  public synchronized JSONObject create(JSONObject source) throws Exception {
    // Absent and null values are skipped. Non-string values and strings containing NUL are
    // rejected. Length caps are 4096 for apiBaseUrl and hostIdentity, 80 for kind and 128
    // otherwise.
    JSONObject meta = new JSONObject();
    for (String key : KEYS) {
      if (!source.has(key) || source.isNull(key)) continue;
      Object value = source.get(key);
      int max = key.equals("apiBaseUrl") || key.equals("hostIdentity") ? 4096
          : key.equals("kind") ? 80 : 128;
      if (!(value instanceof String)) throw new IOException("Invalid background job metadata.");
      String text = (String) value;
      if (text.length() > max || text.indexOf(0) >= 0)
        throw new IOException("Invalid background job metadata.");
      meta.put(key, value);
    }
    String id = required(meta, "jobId", 128);
    validateId(id);
    required(meta, "chatId", 128);
    required(meta, "kind", 80);
    if (jobs.containsKey(id)) throw new IOException("This background job already exists.");
    // Admission reserves room for the metadata and the job's terminal record together.
    if (jobs.size() >= maxJobs || usage() + META_RESERVE + TERMINAL_RESERVE > totalLimit)
      throw new IOException(
          "Background history is full. Open the app to finish saving earlier jobs.");
    long now = System.currentTimeMillis();
    meta.put("createdAt", now).put("updatedAt", now).put("status", "running");
    // Checked again after the timestamps and status are added, because saveMetadata enforces the
    // same cap.
    if (encoded(meta).length > META_RESERVE)
      throw new IOException("Background job metadata exceeds its limit.");
    Job job = new Job();
    job.directory = new File(directory, "job-" + id);
    job.log = new File(job.directory, "events.ndjson");
    job.metadata = meta;
    // mkdir fails if the directory already exists, which catches an on-disk job the map does not
    // hold.
    if (!job.directory.mkdir())
      throw new IOException("Background job already exists or cannot be created.");
    // On any failure the partial directory is removed, so a restart does not find a half-made job.
    try {
      privatePermissions(job.directory, true);
      if (!job.log.createNewFile())
        throw new IOException("Background event history already exists.");
      privatePermissions(job.log, false);
      // meta.json is written last. A crash before this point leaves exactly the remnant the
      // constructor recognises and removes.
      saveMetadata(job);
    } catch (Exception error) {
      removeFiles(job.directory);
      throw error;
    }
    // The job is registered only after its files exist, so a failed create leaves the map
    // unchanged.
    jobs.put(id, job);
    return summary(job);
  }

  /** Appends a new strictly increasing event and fsyncs it before returning. */
  public synchronized JSONObject append(String id, String event, Object data) throws Exception {
    Job job = job(id);
    if (job.terminal()) throw new IOException("This background job has already finished.");
    if (event == null || event.isEmpty() || event.length() > 256 || event.indexOf(0) >= 0)
      throw new IOException("Invalid background event.");
    // Sequences start at 1 and rise by one. A null data becomes JSON null so the record still has
    // the data key that scan requires.
    JSONObject entry = new JSONObject().put("sequence", job.sequence + 1).put("event", event)
        .put("data", data == null ? JSONObject.NULL : data);
    // A result must carry one of the four terminal statuses. running is rejected, so every
    // accepted result ends the job.
    boolean terminal = event.equals("background.result");
    String status = "running";
    if (terminal) {
      if (!(data instanceof JSONObject))
        throw new IOException("A terminal event needs a result object.");
      status = ((JSONObject) data).optString("status", "");
      validateTerminalStatus(status);
    }
    byte[] line = (entry.toString() + "\n").getBytes(StandardCharsets.UTF_8);
    long reserve = terminal ? 0 : TERMINAL_RESERVE;
    // Non-terminal lines must leave the terminal reserve free inside the job. A terminal line may
    // use it, and the total check subtracts that reserve because usage still counts it for this
    // job.
    if (job.bytes + line.length + META_RESERVE + reserve > perJobLimit
        || usage() + line.length - (terminal ? TERMINAL_RESERVE : 0) > totalLimit)
      throw new IOException(
          "Background output exceeded the saved-history limit. The request must stop; earlier updates were kept.");
    regular(job.log);
    try (FileOutputStream stream = new FileOutputStream(job.log, true)) {
      stream.write(line);
      stream.getFD().sync();
    } catch (IOException error) {
      // Truncating back to job.bytes removes any partial line, keeping the file length equal to
      // the committed count. A failed repair is attached to the original error.
      try (RandomAccessFile repair = new RandomAccessFile(job.log, "rw")) {
        repair.setLength(job.bytes);
        repair.getFD().sync();
      } catch (IOException repairError) {
        error.addSuppressed(repairError);
      }
      throw error;
    }
    // Counters advance only after the sync succeeded.
    job.bytes += line.length;
    job.sequence += 1;
    job.status = status;
    // In-memory metadata tracks every event, but meta.json is rewritten only when the job ends. On
    // restart, status comes from the scanned log instead.
    job.metadata.put("status", status).put("updatedAt", System.currentTimeMillis());
    if (terminal) saveMetadata(job);
    // Reparsing returns a copy the caller cannot use to change the journal's record.
    return new JSONObject(entry.toString());
  }

  public synchronized JSONObject complete(String id, String status, Object result)
      throws Exception {
    validateTerminalStatus(status);
    // A JSONObject result is copied by reparsing; any other value is wrapped under "result". The
    // given status then overwrites any status in the data.
    JSONObject data = result instanceof JSONObject ? new JSONObject(result.toString())
        : new JSONObject().put("result", result == null ? JSONObject.NULL : result);
    data.put("status", status);
    return append(id, "background.result", data);
  }

  public synchronized JSONArray list() throws Exception {
    JSONArray out = new JSONArray();
    for (Job job : jobs.values()) out.put(summary(job));
    return out;
  }

  public synchronized JSONObject get(String id) throws Exception {
    return summary(job(id));
  }

  public synchronized JSONObject read(String id, long after) throws Exception {
    Job job = job(id);
    // after may equal job.sequence; that position yields an empty page with hasMore false.
    if (after < 0 || after > job.sequence) throw new IOException("Invalid saved-event position.");
    JSONArray entries = new JSONArray();
    // One-element arrays let the lambda update counters, since it can only capture effectively
    // final locals.
    long[] bytes = {0};
    long[] last = {after};
    scan(job, entry -> {
      long sequence = entry.getLong("sequence");
      if (sequence <= after) return true;
      int encodedLength = encoded(entry).length;
      // Returning false stops the scan. Example: with after 10 and 600 saved records, a page stops
      // at 512 entries, giving lastSequence 522 and hasMore true.
      if (entries.length() >= MAX_ENTRIES
          || (entries.length() > 0 && bytes[0] + encodedLength > MAX_COPY_BYTES)) return false;
      entries.put(entry);
      bytes[0] += encodedLength;
      last[0] = sequence;
      return true;
    });
    return new JSONObject().put("job", summary(job)).put("entries", entries)
        .put("lastSequence", last[0]).put("hasMore", last[0] < job.sequence)
        .put("terminal", job.terminal());
  }

  /** Removes a terminal job and its saved history. */
  public synchronized void ack(String id) throws Exception {
    Job job = job(id);
    if (!job.terminal()) throw new IOException("A running background job cannot be acknowledged.");
    File tombstone = new File(directory, ".ack-" + UUID.randomUUID());
    // The atomic rename makes the job vanish in one step. A crash during the deletes below leaves
    // a .ack- tombstone that the next constructor removes.
    Files.move(job.directory.toPath(), tombstone.toPath(), StandardCopyOption.ATOMIC_MOVE);
    jobs.remove(id);
    removeFiles(tombstone);
  }

  private Job job(String id) throws IOException {
    Job job = jobs.get(id);
    if (job == null) throw new IOException("Background job not found.");
    return job;
  }

  private long usage() {
    long total = 0;
    // Example: a running job with 1,000 log bytes counts 1,000 + 16,384 + 4,096 = 21,480; once
    // terminal it counts 17,384.
    for (Job job : jobs.values()) total += job.bytes + META_RESERVE
        + (job.terminal() ? 0 : TERMINAL_RESERVE);
    return total;
  }

  private JSONObject summary(Job job) throws Exception {
    // Built on a reparsed copy of the metadata, then overlaid with live status, sequence and byte
    // count.
    return new JSONObject(job.metadata.toString()).put("status", job.status)
        .put("lastSequence", job.sequence).put("terminal", job.terminal())
        .put("savedBytes", job.bytes);
  }

  private static void validateId(String id) throws IOException {
    // Letters, digits, underscore and hyphen only. This keeps "job-" + id a single path component.
    if (!id.matches("[A-Za-z0-9_-]{1,128}"))
      throw new IOException("Invalid background job ID.");
  }

  private static String required(JSONObject object, String key, int max) throws Exception {
    Object value = object.opt(key);
    if (!(value instanceof String) || ((String) value).isEmpty()
        || ((String) value).length() > max)
      throw new IOException("Missing or invalid background job metadata.");
    return (String) value;
  }

  private static void validateTerminalStatus(String status) throws IOException {
    // running is deliberately absent, because Job.terminal treats any other status as finished.
    if (!"completed".equals(status) && !"failed".equals(status)
        && !"interrupted".equals(status) && !"cancelled".equals(status))
      throw new IOException("Invalid background job result status.");
  }

  private static byte[] encoded(JSONObject object) {
    return object.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static void regular(File file) throws IOException {
    if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS))
      throw new IOException("Background history must contain regular files.");
  }

  private static void privatePermissions(File file, boolean directoryNeedsExecute)
      throws IOException {
    // Clear inherited bits first, then owner-only access. Directories also need owner execute
    // only to traverse their own regular files.
    if (!file.setReadable(false, false) || !file.setWritable(false, false)
        || !file.setExecutable(false, false) || !file.setReadable(true, true)
        || !file.setWritable(true, true)
        || (directoryNeedsExecute && !file.setExecutable(true, true)))
      throw new IOException("Background history permissions could not be secured.");
  }

  private static JSONObject readMetadata(File meta) throws Exception {
    regular(meta);
    // Size is checked before reading, so an oversized file is never loaded into memory.
    if (meta.length() > META_RESERVE) throw new IOException("Background metadata exceeds its limit.");
    return new JSONObject(
        new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
  }

  private void saveMetadata(Job job) throws Exception {
    byte[] bytes = encoded(job.metadata);
    if (bytes.length > META_RESERVE) throw new IOException("Background metadata exceeds its limit.");
    // A random name avoids clashing with an abandoned temporary file.
    File temporary = new File(job.directory, ".meta-" + UUID.randomUUID());
    try {
      if (!temporary.createNewFile())
        throw new IOException("Could not prepare background metadata.");
      privatePermissions(temporary, false);
      try (FileOutputStream stream = new FileOutputStream(temporary)) {
        stream.write(bytes);
        stream.getFD().sync();
      }
      // Write, fsync, then atomic rename: meta.json is either the old or the new content. After a
      // successful move, the finally below finds nothing to delete.
      Files.move(temporary.toPath(), new File(job.directory, "meta.json").toPath(),
          StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } finally {
      Files.deleteIfExists(temporary.toPath());
    }
  }

  private static void removeFiles(File directory) throws IOException {
    // Only one level is removed. A nested directory aborts with an error, and any files already
    // deleted stay deleted.
    File[] children = directory.listFiles();
    if (children == null) throw new IOException("Background history could not be removed.");
    for (File child : children) {
      if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS))
        throw new IOException("Invalid background history directory.");
      Files.delete(child.toPath());
    }
    Files.delete(directory.toPath());
  }

  private interface Visitor {
    /**
     * Returning false ends the scan early.
     */
    boolean entry(JSONObject value) throws Exception;
  }

  private static final class Scan {
    /**
     * File offset just past the last newline-terminated record; trimming to it removes only an
     * unfinished line.
     */
    long committedBytes;
    boolean incompleteTail;
    long sequence;
    String status = "running";
  }

  private static final class Job {
    File directory, log;
    JSONObject metadata;
    long sequence, bytes;
    String status = "running";
    /**
     * Any status other than running, including an empty string, counts as finished.
     */
    boolean terminal() { return !"running".equals(status); }
  }

  private Scan scan(Job job, Visitor visitor) throws Exception {
    regular(job.log);
    Scan scan = new Scan();
    try (FileInputStream input = new FileInputStream(job.log)) {
      byte[] buffer = new byte[8192];
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      long offset = 0;
      for (int read; (read = input.read(buffer)) != -1;) {
        for (int index = 0; index < read; index++) {
          offset++;
          // With the defaults, reading past byte 67,092,480 (67,108,864 − 16,384) fails rather
          // than loading an oversized log.
          if (offset + META_RESERVE > perJobLimit)
            throw new IOException("Background history exceeds its limit.");
          if (buffer[index] != '\n') { line.write(buffer[index]); continue; }
          JSONObject entry;
          try {
            entry = new JSONObject(new String(line.toByteArray(), StandardCharsets.UTF_8));
          } catch (Exception error) {
            throw new IOException(
                "Saved background history is damaged and has not been discarded.");
          }
          line.reset();
          // Each record must follow a running status, so nothing may come after a result. Sequence
          // must be exactly one more than the previous record, starting from 1. event must be a
          // string and data must be present.
          if (!"running".equals(scan.status) || entry.optLong("sequence", -1)
              != scan.sequence + 1 || !(entry.opt("event") instanceof String)
              || !entry.has("data"))
            throw new IOException(
                "Saved background events are inconsistent and have not been discarded.");
          scan.sequence++;
          scan.committedBytes = offset;
          // A result record must carry an allowed terminal status; a missing data object yields an
          // empty status and fails validation.
          if ("background.result".equals(entry.getString("event"))) {
            JSONObject data = entry.optJSONObject("data");
            scan.status = data == null ? "" : data.optString("status", "");
            validateTerminalStatus(scan.status);
          }
          // Early exit skips the tail check; only read passes a visitor, and it ignores the
          // returned counts.
          if (visitor != null && !visitor.entry(entry)) return scan;
        }
      }
      // Bytes after the last newline are an unfinished append, reported so the constructor can
      // trim them.
      scan.incompleteTail = line.size() > 0;
    }
    return scan;
  }
}
