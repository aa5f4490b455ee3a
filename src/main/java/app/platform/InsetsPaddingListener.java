package app.platform;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.LinkedHashMap;

import app.analytics.AnalyticsTracker;
import app.devicemodel.RelightSyncHelper;

/**
 * Applied to the root of an edge-to-edge screen, pads the view by the system bar and cutout
 * insets so that no content sits under the bars. The kind tells the screens apart.
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsPaddingListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    /** Tracks an event that the web content sent, under its own event, module and page names. */
    public static void logEvent(RelightSyncHelper event) {
        LinkedHashMap attributes = AnalyticsTracker.buildH5Event(event);
        AnalyticsTracker.dispatch((String) attributes.get("event_id"), (String) attributes.get("module_name"),
                (String) attributes.get("page_name"), attributes);
    }
}
