/*
 * A plain FrameLayout that carries static helpers for turning design sizes into device pixels,
 * either by display density or by screen width.
 */
package app.postcard;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public final class DisplayScaleLayout extends FrameLayout {

    public static final int DEFAULT_MODE = 0;
    public static int dpToPx(Activity activity, int value) {
        // Multiplies by density and rounds, so 16 at density 2.75 gives 44.
        return Math.round((float) value * activity.getResources().getDisplayMetrics().density);
    }

    // Scales a value designed for a 393-pixel-wide screen to the current screen width.
    public static int scaleByScreenWidth(Activity activity, int value) {
        // For example, 20 on a 1080-pixel-wide screen gives round(1080 / 393 * 20) = round(54.96)
        // = 55.
        return Math.round((float) activity.getResources().getDisplayMetrics().widthPixels / 393.0F * (float) value);
    }

    public DisplayScaleLayout(Context context) {
        super(context);
    }
}
