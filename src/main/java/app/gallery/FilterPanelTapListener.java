/*
 * Click listener for the filter panel that takes taps without acting on them; mode 0 does nothing
 * and any other mode writes an info log line.
 */
package app.gallery;

import ai.ellalin.lumaq.CapturedImageListActivity;

import android.view.View;

import app.util.Logger;

/**
 * Click listener that consumes taps on the filter panel.
 */
public final class FilterPanelTapListener implements View.OnClickListener {

    public final int mode;

    public FilterPanelTapListener(int mode) {
        this.mode = mode;
    }

    private final void consumeTap(View view) {
    }

    @Override
    public final void onClick(View view) {
        // The mode is fixed at construction, so one instance always takes the same branch.
        switch (mode) {
            case 0:
                break;
            default:
                int defaultFlag = CapturedImageListActivity.DEFAULT_FLAG;
                Logger.info("CapturedImageListActivity", "Filter panel consumed tap.");
                break;
        }
    }
}
