/*
 * Immutable set of processing switches plus four int arrays. The six flags are stored as given.
 * Each non-null array is copied on construction, so later edits to the caller's arrays do not
 * change these options, and a null array stays null.
 */
package app.camera;

import java.util.Arrays;

public final class ProcessingOptions {
    public final boolean denoise;
    public final boolean sharpen;
    public final boolean hdr;
    public final boolean flashAssist;
    public final boolean nightMode;
    public final boolean raw;
    public final int[] rangeA;
    public final int[] rangeB;
    public final int[] rangeC;
    public final int[] rangeD;

    public ProcessingOptions(boolean denoise, boolean sharpen, boolean hdr, boolean flashAssist, boolean nightMode, boolean raw, int[] rangeA, int[] rangeB, int[] rangeC, int[] rangeD) {
        this.denoise = denoise;
        this.sharpen = sharpen;
        this.hdr = hdr;
        this.flashAssist = flashAssist;
        this.nightMode = nightMode;
        this.raw = raw;
        this.rangeA = rangeA == null ? null : Arrays.copyOf(rangeA, rangeA.length);
        this.rangeB = rangeB == null ? null : Arrays.copyOf(rangeB, rangeB.length);
        this.rangeC = rangeC == null ? null : Arrays.copyOf(rangeC, rangeC.length);
        this.rangeD = rangeD == null ? null : Arrays.copyOf(rangeD, rangeD.length);
    }
}
