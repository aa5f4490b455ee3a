/*
 * Builds a zoom-preset list from raw magnification factors and maps factors onto a fixed table of
 * common values. addPreset normalizes a factor, treats any preset within 0.08 as the same, and
 * lets a LOGICAL_FOCAL_GUESS replace a CROP_FROM_WIDE one. nearestPreset snaps to presetFactors
 * within 0.18.
 */
package camera;

import app.camera.FocalLengthRecord;
import app.util.Logger;

import java.util.ArrayList;

import kotlin.collections.ArraysKt;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public abstract class CameraLensCatalog {
    public static final float[] presetFactors;

    public static boolean addPreset(ArrayList focalModeArrayList, float f, int mm, FocalMode mode, String label) {
        if (!Float.isFinite(f) || f <= 0.0f) {
            Logger.warn("AndroidCameraLensCatalog", "addPreset: ignore invalid factor=" + f);
            return false;
        }
        // round to one decimal, then snap to the nearest whole factor when close enough
        float l11 = (float) Math.rint(f * 10.0f) / 10.0f;
        float f17 = MathKt.roundToInt(l11);
        float n = Math.abs(f17 - l11);
        if (l11 >= 4.0f && (n <= 0.35f || Math.abs(n - 0.5f) <= 0.001f) || n <= 0.15f) {
            l11 = f17;
        }
        int size = focalModeArrayList.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            // The first preset within 0.08 is the match; a duplicate is added only when it
            // upgrades a crop guess.
            if (Math.abs(((ZoomPreset) focalModeArrayList.get(i)).factor - l11) <= 0.08f) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            if (((ZoomPreset) focalModeArrayList.get(index)).source == FocalMode.CROP_FROM_WIDE
                    && mode == FocalMode.LOGICAL_FOCAL_GUESS) {
                focalModeArrayList.set(index, new ZoomPreset(l11, RangesKt.coerceAtLeast(mm, 1), mode, label));
                return true;
            }
            return false;
        }
        focalModeArrayList.add(new ZoomPreset(l11, RangesKt.coerceAtLeast(mm, 1), mode, label));
        return true;
    }

    public static int roundFactor(float f) {
        // rint rounds halves to even, so 2.5 gives 2, and 0.5 or below gives 0, raised to 1.
        return RangesKt.coerceAtLeast((int) (float) Math.rint(f), 1);
    }

    public static Float nearestPreset(float f) {
        if (!Float.isFinite(f) || f <= 0.0f) {
            return null;
        }
        if (Math.abs(f - 1.0f) <= 0.08f) {
            return null;
        }
        float f11 = CameraLensCatalog.presetFactors[0];
        int i2 = ArraysKt.getLastIndex(CameraLensCatalog.presetFactors);
        if (i2 != 0) {
            float f3 = Math.abs(f11 - f);
            for (int i = 1; i <= i2; i++) {
                float f2 = CameraLensCatalog.presetFactors[i];
                float f4 = Math.abs(f2 - f);
                // Strict comparison keeps the earlier entry on ties. E.g. 2.9 picks 3.0 at about
                // 0.1; 2.2 is about 0.2 from 2.0, over 0.18, so it yields null.
                if (Float.compare(f3, f4) > 0) {
                    f11 = f2;
                    f3 = f4;
                }
            }
        }
        if (Math.abs(f11 - f) > 0.18f) {
            return null;
        }
        return Float.valueOf(f11);
    }

    public static String presetKey(FocalLengthRecord focalLengthRecord) {
        return focalLengthRecord.cameraId + "@" + focalLengthRecord.baseFocal;
    }

    static {
        presetFactors = new float[]{0.5f, 0.6f, 2.0f, 2.5f, 3.0f, 3.2f, 3.5f, 5.0f, 6.0f};
    }
}
