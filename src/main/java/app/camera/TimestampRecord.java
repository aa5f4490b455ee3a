/*
 * A mutable pair of a nanosecond timestamp and a sequence number, both starting at zero.
 */
package app.camera;

public final class TimestampRecord {
    public long timestampNs;
    public int sequence;
}
