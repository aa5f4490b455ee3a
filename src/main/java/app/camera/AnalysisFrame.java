/*
 * Immutable analysis frame that rejects, with IllegalArgumentException, any bitmap not in
 * ARGB_8888, a negative timestamp or a non-positive duration.
 */
package app.camera;

import android.graphics.Bitmap;

/**
 * Camera2 analysis frame as an ARGB_8888 bitmap; the rotation is normalized to [0, 360).
 */
public final class AnalysisFrame {
   public final Bitmap bitmap;
   public final long timestampNs;
   public final int rotation;
   public final boolean mirrored;
   public final long durationNs;

   public AnalysisFrame(Bitmap bitmap, long timestampNs, int rotation, boolean mirrored, long durationNs) {
      if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || timestampNs < 0L || durationNs <= 0L) {
         throw new IllegalArgumentException("Invalid Camera2 analysis frame");
      }
      this.bitmap = bitmap;
      this.timestampNs = timestampNs;
      // Two modulo steps bring any int into range: -90 gives (-90 % 360 + 360) % 360 = 270, and
      // 450 gives 90.
      this.rotation = (rotation % 360 + 360) % 360;
      this.mirrored = mirrored;
      this.durationNs = durationNs;
   }
}
