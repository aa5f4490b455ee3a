package ai.ellalin.lumaq.diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two uses share this class. With a file it is the process state store: the last lifecycle state
 * of this process ("foreground" or "background"), its pid and start time, read back by the next
 * launch. Built by parse it is a URL path pattern such as "/event/{id}", whose "{name}" segments
 * are parameters.
 */
public final class BinaryMessenger {
    public static final Set<String> KNOWN_STATES =
            Collections.unmodifiableSet(new LinkedHashSet<>(java.util.Arrays.asList("foreground", "background")));

    public final Object file;
    public final int kind;
    /** Path segments of a pattern; a parameter segment holds its name in braces. */
    public final List<String> segments;

    public BinaryMessenger(File file, int kind) {
        this.file = file;
        this.kind = kind;
        this.segments = null;
    }

    private BinaryMessenger(List<String> segments) {
        this.file = null;
        this.kind = 1;
        this.segments = segments;
    }

    public static boolean isKnownState(String state) {
        return KNOWN_STATES.contains(state);
    }

    /**
     * Replaces the state file through a temporary file, so a reader finds the old or the new
     * content, never a partial one. Failures are ignored.
     */
    public synchronized void recordState(int pid, String state, long startedAtEpochMs) {
        File target = (File) file;
        File tmp = new File(target.getPath() + ".tmp");
        try {
            JSONObject json = new JSONObject();
            json.put("schema_version", 1);
            json.put("state", state);
            json.put("pid", pid);
            json.put("started_at_epoch_ms", startedAtEpochMs);
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(target)) {
                tmp.delete();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            tmp.delete();
        }
    }

    /** Parses "/a/{id}/b"; the pattern must start with '/', and segments must not be empty. */
    public static BinaryMessenger parse(String pattern) {
        if (pattern == null || !pattern.startsWith("/")) {
            throw new IllegalArgumentException("invalid_route_configuration");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : pattern.substring(1).split("/", -1)) {
            boolean parameter = segment.startsWith("{") && segment.endsWith("}");
            if (segment.isEmpty() || (parameter ? segment.length() < 3 : segment.contains("{") || segment.contains("}"))) {
                throw new IllegalArgumentException("invalid_route_configuration");
            }
            segments.add(segment);
        }
        return new BinaryMessenger(Collections.unmodifiableList(segments));
    }

    public static Set<String> parameterNames(BinaryMessenger pattern) {
        Set<String> names = new LinkedHashSet<>();
        for (String segment : pattern.segments) {
            if (segment.startsWith("{")) {
                names.add(segment.substring(1, segment.length() - 1));
            }
        }
        return names;
    }

    /** The pattern with every parameter name left out, so "/e/{id}" and "/e/{key}" are equal. */
    public static String canonicalForm(BinaryMessenger pattern) {
        StringBuilder out = new StringBuilder();
        for (String segment : pattern.segments) {
            out.append('/').append(segment.startsWith("{") ? "{}" : segment);
        }
        return out.toString();
    }

    /** Fills each parameter from values; a parameter with no value throws. */
    public static String expand(BinaryMessenger pattern, Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (String segment : pattern.segments) {
            String value = segment;
            if (segment.startsWith("{")) {
                value = values.get(segment.substring(1, segment.length() - 1));
                if (value == null) {
                    throw new IllegalArgumentException("missing_route_parameter");
                }
            }
            out.append('/').append(value);
        }
        return out.toString();
    }

    public static String expandTemplate(BinaryMessenger pattern, Map<String, String> values) {
        return expand(pattern, values);
    }
}
