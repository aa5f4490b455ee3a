/*
 * Positions the first-launch controls on the startup screen above whatever occupies the bottom
 * edge, recomputing their margins each time window insets are applied.
 */
package app.camera3;

import ai.ellalin.lumaq.LumaQStartupActivity;
import ai.ellalin.lumaq.R;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StartupInsetsListener implements OnApplyWindowInsetsListener {
    public final LumaQStartupActivity activity;

    public StartupInsetsListener(LumaQStartupActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        AtomicBoolean atomicboolean = LumaQStartupActivity.processStarted;
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets gestures = insets.getInsets(WindowInsetsCompat.Type.systemGestures());
        Insets mandatoryGestures = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures());
        Insets tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
        Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        // Takes the largest bottom inset among system bars, gestures, mandatory gestures, tappable
        // elements and cutout; for example bottoms of 48, 60, 0, 48 and 0 give 60.
        int bottomInset = Math.max(
                Math.max(bars.bottom, gestures.bottom),
                Math.max(Math.max(mandatoryGestures.bottom, tappable.bottom), cutout.bottom)
        );
        LumaQStartupActivity activity = this.activity;
        // Import and switch get the inset plus 12 dp; the shutter gets that plus 48 dp and another
        // 32 dp, about 92 dp above the inset in total.
        int controlsBottom = bottomInset + activity.dpToPx(12);
        LumaQStartupActivity.applyBottomMargin(view.findViewById(R.id.startup_first_launch_import), controlsBottom);
        LumaQStartupActivity.applyBottomMargin(view.findViewById(R.id.startup_first_launch_switch), controlsBottom);
        View capture = view.findViewById(R.id.startup_first_launch_shutter);
        int captureBottom = controlsBottom + this.activity.dpToPx(48);
        int captureBottomFinal = captureBottom + this.activity.dpToPx(32);
        LumaQStartupActivity.applyBottomMargin(capture, captureBottomFinal);
        this.activity.layoutCameraControls(view);
        // The insets are returned unchanged, so this listener does not consume them.
        return insets;
    }
}
