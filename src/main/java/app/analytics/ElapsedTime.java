/*
 * Immutable holder of a millisecond timestamp, returned by providers from sampleTime and passed to
 * trackAt.
 */
package app.analytics;

public final class ElapsedTime {
    public final long timestampMillis;

    public ElapsedTime(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

}
