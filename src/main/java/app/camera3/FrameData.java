/*
 * Pairs a frame's bytes with its capture timestamp in nanoseconds, both fixed at construction.
 */
package app.camera3;

public final class FrameData {
   public final byte[] bytes;
   public final long timestampNanos;

   public FrameData(byte[] bytes, long timestampNanos) {
      this.bytes = bytes;
      this.timestampNanos = timestampNanos;
   }
}
