/*
 * Builds an int table once, at class load, sized to InputScalingMode.values(). Each slot holds the
 * case number a switch uses, and slots never set stay 0, the default branch.
 */
package app.render;

/* Switch lookup table for CaptureMode values. */
public abstract class CaptureDefaultMap {
    public static final int[] $SwitchMap$processing$CaptureMode;

    static {
        int[] mapping = new int[InputScalingMode.values().length];
        // Each entry is guarded by a NoSuchFieldError catch, so the table still builds if the
        // referenced constant is missing at runtime.
        try {
            InputScalingMode captureMode = InputScalingMode.CaptureDefault;
            // Slots are fixed indices, not ordinal lookups: index 2 gives case 1, 0 gives 2, 1
            // gives 3 and 3 gives 4.
            mapping[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            InputScalingMode captureMode = InputScalingMode.CaptureDefault;
            mapping[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            InputScalingMode captureMode = InputScalingMode.CaptureDefault;
            mapping[1] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            InputScalingMode captureMode = InputScalingMode.CaptureDefault;
            mapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$processing$CaptureMode = mapping;
    }
}
