/*
 * Holds an immutable pair of millisecond durations, convertMs and encodeMs. It gives them value
 * equality over both fields, a 31-based hash and a labelled text form.
 */
package app.relight;

import app.camera.Strings;

public final class Timing {
    public final long convertMs;
    public final long encodeMs;

    public Timing(long convertMs, long encodeMs) {
        this.convertMs = convertMs;
        this.encodeMs = encodeMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Timing)) {
            return false;
        }
        Timing timing = (Timing) obj;
        if (this.convertMs != timing.convertMs) {
            return false;
        }
        return this.encodeMs == timing.encodeMs;
    }

    public final int hashCode() {
        // For convertMs 2 and encodeMs 3, Long.hashCode returns 2 and 3, so the hash is 2*31+3 =
        // 65. Swapping the two values gives a different hash, 3*31+2 = 95.
        return Long.hashCode(this.encodeMs) + (Long.hashCode(this.convertMs) * 31);
    }

    public final String toString() {
        StringBuilder builder = Strings.startWithLong(this.convertMs, "Timing(convertMs=", ", encodeMs=");
        return androidx.compose.ui.contentcapture.a_2.j(this.encodeMs, ")", builder);
    }
}
