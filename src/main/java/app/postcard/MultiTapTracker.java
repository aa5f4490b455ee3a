/*
 * Tracks press and tap timestamps and current matches; Long.MIN_VALUE marks a time as unset.
 */
package app.postcard;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class MultiTapTracker {
    public long firstTapTime;
    public long secondTapTime;
    public long lastSingleTapTime;
    public long downTime;
    public long upTime;
    public List matches;
    public boolean active;

    /** Returns the matches while a recent press or tap is still in effect, otherwise an empty list. */
    public final List itemsFor(long timestamp) {
        boolean isRecent = true;
        if (matches.isEmpty()) {
            return CollectionsKt.emptyList();
        }
        long down = downTime;
        // With both down and up recorded and the release within 250, matches count only if the
        // press began less than 500 before; for example, down 1000, up 1200 and timestamp 1400
        // return matches.
        if (down != Long.MIN_VALUE && upTime != Long.MIN_VALUE && timestamp - upTime <= 250) {
            return (timestamp - down < 500) ? matches : CollectionsKt.emptyList();
        }
        // Otherwise matches are returned only within 500 of the last single tap, inclusive.
        if (lastSingleTapTime == Long.MIN_VALUE || timestamp - lastSingleTapTime > 500) {
            isRecent = false;
        }
        return isRecent ? matches : CollectionsKt.emptyList();
    }
}
