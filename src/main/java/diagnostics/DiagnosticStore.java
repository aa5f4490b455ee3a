/*
 * Keeps an on-device log of diagnostic events as newline-delimited JSON under the app cache, and
 * turns that log into bounded upload snapshots. appendEvent writes one JSON line per event to the
 * current file, which is renamed to a timestamped file once it reaches 4 MiB. Pruning drops events
 * older than seven days, and storage limits delete the oldest files. buildSnapshot re-validates
 * and sanitizes each stored line and copies only events newer than the saved upload cursor. After
 * an upload succeeds, markSnapshotUploaded advances that cursor. The cursor is kept in a small
 * JSON state file, which is written through a temporary file and then moved into place.
 */
package diagnostics;

import android.content.Context;

import app.camera.PhotoCaptureState;
import app.camera.SwipeHintController;
import ai.ellalin.lumaq.diagnostics.SnapshotFile;
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronized methods share the prune timestamp and journey counter. The other public helpers
 * are not synchronized and rely on being reached through those methods.
 */
public final class DiagnosticStore {
    private static final int EVENT_SCHEMA_VERSION = 1;
    private static final int SANITIZER_VERSION = 1;
    /**
     * Cap on the number of event files, counting the current file and rotated ones.
     * enforceStorageLimits lowers it by one when it reserves room for a new current file.
     */
    private static final int MAX_LOCAL_EVENT_FILES = 8;
    private static final long MAX_LOCAL_EVENT_BYTES = 32L * 1024L * 1024L;
    private static final long MAX_ROTATED_EVENT_FILE_BYTES = 4L * 1024L * 1024L;
    private static final long MAX_SNAPSHOT_EVENT_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_SNAPSHOT_FILE_BYTES = 20L * 1024L * 1024L;
    private static final long MAX_UPLOAD_STATE_BYTES = 64L * 1024L;
    private static final long RETENTION_SECONDS = 7L * 24L * 60L * 60L;
    /**
     * Compared against String.length(), so the check counts characters rather than encoded bytes.
     */
    private static final long MAX_LINE_BYTES = 32L * 1024L;
    private static final int MAX_ATTRIBUTES = 16;
    private static final int MAX_READ_DIAGNOSTIC_SNAPSHOTS = 4;
    /**
     * Also used as the upper bound for durationMs, so both clamping and validation allow at most
     * 86,400,000 ms.
     */
    private static final long MAX_RETRY_DELAY_MS = 24L * 60L * 60L * 1000L;
    private static final int MAX_RETRY_INDEX = 20;
    private static final long MAX_PRUNE_INTERVAL_SECONDS = 24L * 60L * 60L;
    /**
     * Requires one or more dot-separated lowercase segments, each starting with a letter; for
     * example "platform.diagnostics" matches, but "Platform" or "a..b" do not.
     */
    public static final Pattern FEATURE_ID_PATTERN = Pattern.compile("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)*$");
    /**
     * Requires 2 to 64 characters: a lowercase letter followed by 1 to 63 lowercase letters,
     * digits or underscores. The same pattern also filters attribute keys.
     */
    public static final Pattern OPERATION_ID_PATTERN = Pattern.compile("^[a-z][a-z0-9_]{1,63}$");
    public static final Set<String> VALID_EVENT_STATES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "begin", "success", "failure", "cancel", "timeout", "retry", "interrupted")));
    /**
     * Whitelist of top-level keys. validateEvent rejects any line that has a key outside this set
     * and rebuilds the output from these keys only.
     */
    public static final Set<String> EVENT_FIELDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "schemaVersion", "eventId", "traceId", "reportId", "featureId", "operationId", "eventState",
            "errorCode", "platform", "appVersion", "buildNumber", "distributionChannel", "osVersion",
            "deviceModel", "locale", "eventTime", "durationMs", "retryIndex", "sanitizerVersion",
            "userInitiated", "attributes", "journeyId", "journeySequence")));

    public final CameraErrorHandler deviceInfo;
    public final File cacheDir;
    public final File eventsDir;
    public final File snapshotsDir;
    public final File currentEventFile;
    public final File uploadStateFile;
    /**
     * A fresh random id for each store instance, so journeySequence numbering restarts at 1
     * whenever a new store is built.
     */
    public final String journeyId;
    /**
     * Zero until the first prune, which makes the first append run a prune.
     */
    public long lastPruneEpochSecond;
    public long journeySequenceCounter;

    /**
     * Only builds the paths. Directories are created lazily by ensureDirectory when events or
     * snapshots are first written.
     */
    public DiagnosticStore(Context context, CameraErrorHandler deviceInfo) {
        this.deviceInfo = deviceInfo;
        cacheDir = new File(context.getCacheDir(), "lumaq_diagnostics");
        eventsDir = new File(cacheDir, "events");
        snapshotsDir = new File(cacheDir, "snapshots");
        currentEventFile = new File(eventsDir, "diagnostic-current.ndjson");
        uploadStateFile = new File(cacheDir, "automatic-upload-state.json");
        journeyId = UUID.randomUUID().toString();
    }

    /**
     * Returns false instead of throwing on any failure, including I/O and JSON errors, so callers
     * can treat logging as best effort. Attributes are stored as given and are sanitized only
     * later, when a snapshot is built.
     */
    public synchronized boolean appendEvent(AbTestEvent event, String traceId, String eventState, String errorCode,
                                            long durationMs, int retryIndex, Map<String, ?> attributes,
                                            Instant now) {
        try {
            ensureDirectory(eventsDir);
            long elapsedSincePrune = now.getEpochSecond() - lastPruneEpochSecond;
            // A prune runs on the first call, when the clock has moved backwards (negative elapsed
            // time), or once a full day has passed since the last prune.
            if (lastPruneEpochSecond <= 0L || elapsedSincePrune < 0L
                    || elapsedSincePrune >= MAX_PRUNE_INTERVAL_SECONDS) {
                pruneOldEvents(now);
                enforceStorageLimits(false);
            }
            // Rotation happens before the write, so the new line always goes into a file that is
            // under 4 MiB or freshly started.
            rotateEventFileIfLarge();
            JSONObject json = new JSONObject();
            json.put("schemaVersion", EVENT_SCHEMA_VERSION);
            json.put("eventId", UUID.randomUUID().toString());
            json.put("traceId", traceId);
            json.put("journeyId", journeyId);
            // Pre-increment, so the first event of a journey gets sequence 1, which is the lowest
            // value validateEvent accepts.
            json.put("journeySequence", ++journeySequenceCounter);
            json.put("featureId", event.featureId);
            json.put("operationId", event.operationId);
            json.put("eventState", eventState);
            if (errorCode != null) {
                json.put("errorCode", errorCode);
            }
            json.put("platform", deviceInfo.platform);
            json.put("appVersion", deviceInfo.appVersion);
            json.put("buildNumber", deviceInfo.buildNumber);
            json.put("distributionChannel", deviceInfo.distributionChannel);
            json.put("osVersion", deviceInfo.osVersion);
            json.put("deviceModel", deviceInfo.deviceModel);
            json.put("locale", deviceInfo.locale);
            json.put("eventTime", now.toString());
            // The value is clamped into the range that validateEvent accepts. For example, -5
            // becomes 0, and 90,000,000 becomes 86,400,000.
            json.put("durationMs", Math.min(MAX_RETRY_DELAY_MS, Math.max(0L, durationMs)));
            // Clamped to 0..20 for the same reason; a retryIndex of 25 is stored as 20.
            json.put("retryIndex", Math.min(MAX_RETRY_INDEX, Math.max(0, retryIndex)));
            json.put("sanitizerVersion", SANITIZER_VERSION);
            json.put("userInitiated", false);
            json.put("attributes", new JSONObject(attributes));
            // Opened in append mode and closed on every call, so each event ends up as one
            // complete line followed by a newline.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(currentEventFile, true))) {
                writer.write(json.toString());
                writer.newLine();
            }
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Returns null when no event files exist or when no event survives filtering. Otherwise it
     * returns the snapshot file with its size and event count. The previousState argument is the
     * upload cursor: display is the cursor time and pending is the set of event ids already sent
     * at exactly that time.
     */
    public synchronized SnapshotFile buildSnapshot(Instant now, SwipeHintController previousState) throws IOException {
        pruneOldEvents(now);
        enforceStorageLimits(false);
        ArrayList<File> eventFiles = listEventFiles();
        // Oldest file first, so when the 16 MiB budget runs out, the oldest pending events are the
        // ones included.
        eventFiles.sort(Comparator.comparingLong(File::lastModified));
        if (eventFiles.isEmpty()) {
            return null;
        }
        ensureDirectory(snapshotsDir);
        // Keep only the newest older snapshots before a new one is written.
        try {
            File[] olderSnapshots = snapshotsDir.listFiles((dir, name) -> name.startsWith("diagnostic-auto-upload-"));
            if (olderSnapshots != null && olderSnapshots.length >= MAX_READ_DIAGNOSTIC_SNAPSHOTS) {
                Arrays.sort(olderSnapshots,
                        Comparator.comparingLong(File::lastModified).reversed());
                // Sorted newest first, so starting at index 3 deletes everything except the three
                // newest. With the snapshot about to be written, that leaves at most four.
                for (int i = MAX_READ_DIAGNOSTIC_SNAPSHOTS - 1; i < olderSnapshots.length; i++) {
                    if (olderSnapshots[i] != null) {
                        try {
                            olderSnapshots[i].delete();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // The fixed prefix is what the cleanup filter above matches; the random UUID keeps names
        // unique.
        File snapshot = new File(snapshotsDir, a_2.o("diagnostic-auto-upload-")
                .append(UUID.randomUUID()).append(".ndjson").toString());
        long total = 0L;
        int count = 0;
        boolean tooLarge = false;
        Instant first = null;
        Instant last = null;
        String firstRaw = null;
        String lastRaw = null;
        Instant retentionCutoff = now.minusSeconds(RETENTION_SECONDS);
        try (BufferedWriter eventWriter = new BufferedWriter(new FileWriter(snapshot, false))) {
            for (File file : eventFiles) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Events older than the retention cutoff, malformed lines and lines with
                        // unknown fields all come back as null and are counted and skipped.
                        JSONObject event = validateEvent(line, retentionCutoff);
                        if (event == null) {
                            PhotoCaptureState.bumpCounter(Tracer.captureState.metadata);
                            continue;
                        }
                        // Events from the upload and diagnostics features themselves are never
                        // included in a snapshot.
                        if ("platform.mobile_log_upload".equals(event.getString("featureId"))) {
                            continue;
                        }
                        Instant previous = (Instant) previousState.display;
                        if ("platform.diagnostics".equals(event.getString("featureId"))) {
                            continue;
                        }
                        // Skip events already covered by the last successful upload cursor.
                        if (previous != null) {
                            int comparison = Instant.parse(event.getString("eventTime")).compareTo(previous);
                            // An event exactly at the cursor time is skipped only if its id was
                            // recorded at that boundary. This lets events that share a timestamp
                            // with the last uploaded one still be sent once.
                            if (comparison < 0 || (comparison == 0
                                    && ((Set<?>) previousState.pending).contains(event.getString("eventId")))) {
                                continue;
                            }
                        }
                        // The size is measured on the stored line in UTF-8, plus one byte for the
                        // newline, even though the sanitized form is what gets written.
                        long lineBytes = line.getBytes(StandardCharsets.UTF_8).length + 1L;
                        if (total + lineBytes > MAX_SNAPSHOT_EVENT_BYTES) {
                            tooLarge = true;
                            // The first event that would exceed the budget stops reading entirely,
                            // and the outer loop breaks on tooLarge as well. The remaining events
                            // stay in the log for a later snapshot.
                            break;
                        }
                        String eventTimeRaw = event.getString("eventTime");
                        Instant eventTime = Instant.parse(eventTimeRaw);
                        eventWriter.write(event.toString());
                        eventWriter.newLine();
                        count++;
                        if (first == null || eventTime.isBefore(first)) {
                            first = eventTime;
                            firstRaw = eventTimeRaw;
                        }
                        if (last == null || eventTime.isAfter(last)) {
                            last = eventTime;
                            lastRaw = eventTimeRaw;
                        }
                        total += lineBytes;
                    }
                } catch (JSONException ignored) {
                    // The rest of this file is skipped; later files are still read.
                }
                if (tooLarge) {
                    break;
                }
            }
        } catch (Throwable ex) {
            // Any failure while writing removes the partial snapshot before the exception is
            // rethrown.
            snapshot.delete();
            throw ex;
        }
        if (count == 0 || firstRaw == null || lastRaw == null) {
            snapshot.delete();
            return null;
        }
        try {
            long size = snapshot.length();
            // Second limit on the actual file size, which can differ from the counted budget
            // because sanitized lines are written.
            if (size > MAX_SNAPSHOT_FILE_BYTES) {
                throw new IOException("diagnostics_snapshot_too_large");
            }
            sha256Hex(snapshot);
            return new SnapshotFile(snapshot, size, count);
        } catch (Throwable ex) {
            snapshot.delete();
            throw ex;
        }
    }

    /**
     * Advances the upload cursor to the newest event time in the uploaded snapshot and records
     * every event id at that time. For example, events at T1, T2(a) and T2(b) give cursor T2 with
     * ids {a, b}.
     */
    public synchronized void markSnapshotUploaded(SnapshotFile snapshot, Instant now) throws IOException {
        SwipeHintController previousState = loadUploadState();
        HashSet<String> boundaryEventIds = new HashSet<>();
        Instant latest = null;
        try (BufferedReader snapshotReader = new BufferedReader(new FileReader((File) snapshot.file))) {
            String line;
            while ((line = snapshotReader.readLine()) != null) {
                try {
                    JSONObject event = new JSONObject(line);
                    String eventId = event.getString("eventId");
                    Instant eventTime = Instant.parse(event.getString("eventTime"));
                    boolean validEventId;
                    try {
                        UUID.fromString(eventId);
                        validEventId = true;
                    } catch (IllegalArgumentException ignored) {
                        validEventId = false;
                    }
                    if (!validEventId) {
                        continue;
                    }
                    // The first valid event always starts the boundary because comparison is
                    // forced to 1 when latest is still null.
                    int comparison = latest == null ? 1 : eventTime.compareTo(latest);
                    if (comparison > 0) {
                        latest = eventTime;
                        boundaryEventIds.clear();
                        boundaryEventIds.add(eventId);
                    } else if (comparison == 0) {
                        boundaryEventIds.add(eventId);
                    }
                } catch (JSONException | DateTimeParseException ignored) {
                }
            }
        }
        if (latest == null) {
            // Throws when no valid event was found, instead of saving a cursor that would not
            // move.
            throw new IOException("diagnostics_success_boundary_unavailable");
        }
        Instant nextDisplay = latest;
        Set<String> nextPending = boundaryEventIds;
        Instant previousDisplay = (Instant) previousState.display;
        if (previousDisplay != null) {
            int comparison = previousDisplay.compareTo(latest);
            // The cursor never moves backwards: an older snapshot keeps the saved cursor, and an
            // equal time merges both id sets.
            if (comparison > 0) {
                nextDisplay = previousDisplay;
                nextPending = new HashSet<>((Set<String>) previousState.pending);
            } else if (comparison == 0) {
                nextPending.addAll((Set<String>) previousState.pending);
            }
        }
        saveUploadState(new SwipeHintController(
                Math.max(0L, now.toEpochMilli()), nextDisplay, nextPending));
    }

    public ArrayList<File> listEventFiles() {
        // Temporary ".prune" files end in ".prune", not ".ndjson", so they are never listed as
        // event files.
        File[] files = eventsDir.listFiles((dir, name) ->
                name.startsWith("diagnostic-") && name.endsWith(".ndjson"));
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Rewrites each event file into a sibling ".prune" file that keeps only parseable lines no
     * older than seven days, then replaces the original. A file with nothing left is deleted
     * outright.
     */
    public void pruneOldEvents(Instant now) throws IOException {
        Instant cutoff = now.minusSeconds(RETENTION_SECONDS);
        ArrayList<File> eventFiles = listEventFiles();
        for (File file : eventFiles) {
            // The original modification time is restored after the replacement, so sorting by
            // lastModified still orders files by age.
            long preservedLastModified = file.lastModified();
            File replacement = new File(file.getParentFile(), file.getName() + ".prune");
            int kept = 0;
            try (BufferedReader reader = new BufferedReader(new FileReader(file));
                 BufferedWriter writer = new BufferedWriter(new FileWriter(replacement, false))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    boolean keep = false;
                    if (!line.isEmpty() && line.length() <= MAX_LINE_BYTES) {
                        try {
                            JSONObject event = new JSONObject(line);
                            Instant eventTime = Instant.parse(event.getString("eventTime"));
                            keep = !eventTime.isBefore(cutoff);
                        } catch (JSONException | DateTimeParseException ignored) {
                        }
                    }
                    if (keep) {
                        writer.write(line);
                        writer.newLine();
                        kept++;
                    }
                }
            }
            if (kept == 0) {
                replacement.delete();
                file.delete();
            } else {
                moveFile(replacement, file);
                file.setLastModified(preservedLastModified);
            }
        }
        // Set only after every file has been processed, so an exception part way through leaves
        // the next append due to prune again.
        lastPruneEpochSecond = now.getEpochSecond();
    }

    /**
     * Returns a new sanitized object, or null if any rule fails. The rules are: no unknown keys;
     * schema and sanitizer versions equal 1; eventId and traceId are UUIDs; journeyId and
     * journeySequence are both present or both absent; the sequence is in 1..1e9; id patterns and
     * state match; the event is not before notBefore; and duration and retry are in range.
     */
    public static JSONObject validateEvent(String line, Instant notBefore) {
        if (line.isEmpty() || line.length() > MAX_LINE_BYTES) {
            return null;
        }
        try {
            JSONObject event = new JSONObject(line);
            Iterator<String> keys = event.keys();
            while (keys.hasNext()) {
                if (!EVENT_FIELDS.contains(keys.next())) {
                    return null;
                }
            }
            if (event.getInt("schemaVersion") != EVENT_SCHEMA_VERSION
                    || event.getInt("sanitizerVersion") != SANITIZER_VERSION) {
                return null;
            }
            String eventId = event.getString("eventId");
            boolean validEventId;
            try {
                UUID.fromString(eventId);
                validEventId = true;
            } catch (IllegalArgumentException ignored) {
                validEventId = false;
            }
            if (!validEventId) {
                return null;
            }
            String traceId = event.getString("traceId");
            boolean validTraceId;
            try {
                UUID.fromString(traceId);
                validTraceId = true;
            } catch (IllegalArgumentException ignored) {
                validTraceId = false;
            }
            if (!validTraceId) {
                return null;
            }
            boolean hasJourneyId = event.has("journeyId");
            if (hasJourneyId != event.has("journeySequence")) {
                return null;
            }
            if (hasJourneyId) {
                String existingJourneyId = event.getString("journeyId");
                boolean validJourneyId;
                try {
                    UUID.fromString(existingJourneyId);
                    validJourneyId = true;
                } catch (IllegalArgumentException ignored) {
                    validJourneyId = false;
                }
                if (!validJourneyId || event.getLong("journeySequence") < 1L
                        || event.getLong("journeySequence") > 1_000_000_000L) {
                    return null;
                }
            }
            String featureId = event.getString("featureId");
            String operationId = event.getString("operationId");
            String eventState = event.getString("eventState");
            if (!FEATURE_ID_PATTERN.matcher(featureId).matches()
                    || !OPERATION_ID_PATTERN.matcher(operationId).matches()
                    || !VALID_EVENT_STATES.contains(eventState)
                    || Instant.parse(event.getString("eventTime")).isBefore(notBefore)) {
                return null;
            }
            long durationMs = event.getLong("durationMs");
            int retryIndex = event.getInt("retryIndex");
            if (durationMs < 0L || durationMs > MAX_RETRY_DELAY_MS
                    || retryIndex < 0 || retryIndex > MAX_RETRY_INDEX) {
                return null;
            }
            // Longer string attributes are allowed only when featureId is exactly
            // "user.operation".
            JSONObject sanitizedAttributes = sanitizeAttributes(event.getJSONObject("attributes"),
                    "user.operation".equals(featureId));
            JSONObject sanitized = new JSONObject();
            for (String field : EVENT_FIELDS) {
                if (event.has(field) && !"attributes".equals(field)) {
                    sanitized.put(field, event.get(field));
                }
            }
            sanitized.put("attributes", sanitizedAttributes);
            // Always forced to false, whatever the stored line says.
            sanitized.put("userInitiated", false);
            return sanitized;
        } catch (JSONException | DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Keeps at most 16 accepted entries; a rejected entry does not use up a slot. Keys must match
     * the operation-id pattern and must not be reserved. Booleans pass through unchanged. Numbers
     * are truncated to long and dropped outside ±1e9, so 2.7 becomes 2 and 5e9 is dropped. Strings
     * are dropped when they are too long. Any other value type is dropped.
     */
    public static JSONObject sanitizeAttributes(JSONObject source, boolean userInitiated) throws JSONException {
        JSONObject output = new JSONObject();
        Iterator<String> keys = source.keys();
        int count = 0;
        while (keys.hasNext() && count < MAX_ATTRIBUTES) {
            String key = keys.next();
            if (!OPERATION_ID_PATTERN.matcher(key).matches() || AbTestEvent.isReservedKey(key)) {
                continue;
            }
            Object value = source.get(key);
            if (value instanceof Boolean) {
                output.put(key, value);
            } else if (value instanceof Number) {
                long numeric = ((Number) value).longValue();
                if (numeric < -1_000_000_000L || numeric > 1_000_000_000L) {
                    continue;
                }
                output.put(key, numeric);
            } else if (value instanceof String) {
                int maximumLength;
                // The key "stack_topology" gets 256 characters whatever the feature. For
                // "user.operation" events, "filter_name" gets 128, "error_msg" gets 256 and other
                // keys get 64.
                if ("stack_topology".equals(key)) {
                    maximumLength = 256;
                } else if (userInitiated) {
                    maximumLength = "filter_name".equals(key) ? 128 : "error_msg".equals(key) ? 256 : 64;
                } else {
                    maximumLength = 64;
                }
                if (((String) value).length() > maximumLength) {
                    continue;
                }
                output.put(key, value);
            } else {
                continue;
            }
            count++;
        }
        return output;
    }

    /**
     * Falls back to the empty state when the file is missing, over 64 KiB or unreadable, when the
     * schema is not 1, when the generation is negative, when any cursor id is not a UUID, or on
     * any other exception. A state without a cursor time keeps its generation but has no cursor.
     */
    public SwipeHintController loadUploadState() {
        try {
            if (!uploadStateFile.isFile() || uploadStateFile.length() > MAX_UPLOAD_STATE_BYTES) {
                return SwipeHintController.empty();
            }
        } catch (Throwable ex) {
            return SwipeHintController.empty();
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(uploadStateFile))) {
            StringBuilder raw = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                raw.append(line);
            }
            JSONObject state = new JSONObject(raw.toString());
            if (state.getInt("schemaVersion") != 1) {
                return SwipeHintController.empty();
            }
            long generation = state.getLong("lastSuccessfulUploadEpochMillis");
            if (generation < 0L) {
                return SwipeHintController.empty();
            }
            String cursorDate = state.optString("cursorEventTime", null);
            if (cursorDate == null || cursorDate.isEmpty()) {
                return new SwipeHintController(generation, null, Collections.emptySet());
            }
            Instant cursor = Instant.parse(cursorDate);
            JSONArray eventIds = state.getJSONArray("cursorEventIds");
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < eventIds.length(); index++) {
                String id = eventIds.getString(index);
                boolean validId;
                try {
                    UUID.fromString(id);
                    validId = true;
                } catch (IllegalArgumentException ignored) {
                    validId = false;
                }
                if (!validId) {
                    return SwipeHintController.empty();
                }
                ids.add(id);
            }
            return new SwipeHintController(generation, cursor, ids);
        } catch (Throwable ex) {
            return SwipeHintController.empty();
        }
    }

    /**
     * Writes to a ".tmp" sibling, then moves it over the state file, so a reader sees either the
     * old or the new complete state. Only JSON errors are wrapped; I/O errors propagate as they
     * are.
     */
    public void saveUploadState(SwipeHintController nextState) throws IOException {
        ensureDirectory(cacheDir);
        File replacement = new File(cacheDir, uploadStateFile.getName() + ".tmp");
        try {
            JSONObject json = new JSONObject();
            json.put("schemaVersion", 1);
            json.put("lastSuccessfulUploadEpochMillis", nextState.generation);
            if (nextState.display != null) {
                json.put("cursorEventTime", nextState.display.toString());
                ArrayList<String> ids = new ArrayList<>((Set<String>) nextState.pending);
                // Sorting the ids makes the same state always serialize to the same text.
                Collections.sort(ids);
                json.put("cursorEventIds", new JSONArray(ids));
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(replacement, false))) {
                writer.write(json.toString());
                writer.newLine();
            }
            moveFile(replacement, uploadStateFile);
        } catch (JSONException ex) {
            replacement.delete();
            throw new IOException("diagnostics_success_boundary_invalid", ex);
        }
    }

    public void rotateEventFileIfLarge() {
        // The file is rotated only once it has reached 4 MiB; smaller or missing files are left
        // alone.
        if (!currentEventFile.isFile() || currentEventFile.length() < MAX_ROTATED_EVENT_FILE_BYTES) {
            return;
        }
        // Rotated names carry the current epoch milliseconds, and listEventFiles still picks them
        // up through the "diagnostic-" prefix and ".ndjson" suffix.
        String name = "diagnostic-" + System.currentTimeMillis() + ".ndjson";
        File rotatedFile = new File(eventsDir, name);
        currentEventFile.renameTo(rotatedFile);
        enforceStorageLimits(true);
    }

    /**
     * Keeps files newest first while they fit the count and byte limits, and deletes the rest. The
     * newest file is always kept, even if it alone exceeds the byte cap. With
     * reserveIncomingBytes, the limits drop to 7 files and 28 MiB to leave room for the next
     * current file.
     */
    public void enforceStorageLimits(boolean reserveIncomingBytes) {
        ArrayList<File> eventFiles = listEventFiles();
        eventFiles.sort(Comparator.comparingLong(File::lastModified).reversed());
        int retainedCount = 0;
        long retainedBytes = 0L;
        int maximumCount = MAX_LOCAL_EVENT_FILES - (reserveIncomingBytes ? 1 : 0);
        long maximumBytes = MAX_LOCAL_EVENT_BYTES
                - (reserveIncomingBytes ? MAX_ROTATED_EVENT_FILE_BYTES : 0L);
        for (File file : eventFiles) {
            long fileSize = file.length();
            boolean hasCapacity = retainedCount < maximumCount
                    && (retainedCount == 0 || retainedBytes + fileSize <= maximumBytes);
            if (hasCapacity) {
                retainedCount++;
                retainedBytes += fileSize;
            } else {
                file.delete();
            }
        }
    }

    public static void ensureDirectory(File directory) throws IOException {
        // isDirectory is checked again after mkdirs fails, so a directory created concurrently by
        // someone else is not treated as an error.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("diagnostics_directory_unavailable");
        }
    }

    /**
     * Prefers an atomic replace and falls back to a plain replacing move where atomic moves are
     * not supported.
     */
    public static void moveFile(File source, File destination) throws IOException {
        try {
            Files.move(source.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns the 64-character lowercase hex digest.
     */
    public static String sha256Hex(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[16 * 1024];
            try (FileInputStream input = new FileInputStream(file)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("sha256_unavailable", ex);
        }
    }

}
