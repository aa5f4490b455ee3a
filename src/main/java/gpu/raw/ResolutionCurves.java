package gpu.raw;

import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

import kotlin.ranges.RangesKt;

public abstract class ResolutionCurves {

    public static final float[] coeffsA = {1.0003197F, -0.00249028F, -0.10613263F, -0.00702203F, 0.00540768F};
    public static final float[] coeffsB = {1.0000787F, 0.00212765F, -0.12364523F, 0.01584544F, -0.00601144F};
    public static final float[] coeffsC = {1.0001762F, 0.00019016F, -0.09316197F, 0.01659542F, -0.01739572F};
    public static final float[] coeffsD = {1.0002772F, -0.00156619F, -0.06211935F, 0.00208672F, -0.00137176F};
    public static final float[] coeffsE = {0.9999699F, 0.00467729F, -0.15104938F, 0.0396992F, -0.02758968F};

    /**
     * Scales the strength down for images whose short side is below 3024 px and boosts it slightly
     * for very elongated aspect ratios; the result stays within [0.35, input] unless input is smaller.
     */
    public static float adjustStrength(float input, int sensorWidth, int sensorHeight) {
        // A zero or negative dimension returns input unchanged.
        if (sensorWidth > 0 && sensorHeight > 0) {
            float minD = Math.min(sensorWidth, sensorHeight);
            float maxD = Math.max(sensorWidth, sensorHeight);
            // Short side scaled against 3024 px, capped at 1 and floored at 0.38; for a 1512 px
            // short side, 0.5^0.8 ≈ 0.574.
            float minScaleFactor = Math.max((float) Math.pow(Math.min(minD / 3024.0F, 1.0F), 0.8), 0.38F);
            // Zero up to an aspect ratio of 2.2, rising linearly to 1 at 2.7 and above.
            float aspectWeight = RangesKt.coerceIn((maxD / minD - 2.2F) / 0.5F, 0.0F, 1.0F);
            input = Math.min(Math.max((a_2.t(aspectWeight, 2.0F, 3.0F,
                    aspectWeight * aspectWeight) * 0.06F + 1.0F) * (minScaleFactor * input), 0.35F), input);
        }
        return input;
    }
}
