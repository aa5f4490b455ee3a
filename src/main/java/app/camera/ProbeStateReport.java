/*
 * Builds an ordered report map for one probe result: the reason string, a readable name for the
 * numeric state, and the attempt number. The map is rebuilt on every call to get.
 */
package app.camera;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ProbeStateReport implements Supplier<Map<String, Object>> {
    public final String probeReason;
    public final int probeState;
    public final int attempt;

    public ProbeStateReport(String probeReason,
            int probeState, int attempt) {
        this.probeReason = probeReason;
        this.probeState = probeState;
        this.attempt = attempt;
    }

    @Override
    public Map<String, Object> get() {
        // A LinkedHashMap keeps insertion order, so the keys come out as probe_reason,
        // probe_state, attempt.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("probe_reason", probeReason);
        String stateName;
        // Probe states are numbered from 1
        switch (probeState) {
            case 1:
                stateName = "UNKNOWN";
                break;
            case 2:
                stateName = "PROBING";
                break;
            case 3:
                stateName = "SUPPORTED";
                break;
            case 4:
                stateName = "UNSUPPORTED";
                break;
            case 5:
                stateName = "STANDARD_FALLBACK";
                break;
            case 6:
                stateName = "INCONCLUSIVE";
                break;
            // States outside 1 to 6 make get throw instead of reporting a name.
            default:
                throw new NullPointerException();
        }
        values.put("probe_state", stateName);
        values.put("attempt", attempt);
        return values;
    }
}
