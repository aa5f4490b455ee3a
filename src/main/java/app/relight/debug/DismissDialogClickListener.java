/*
 * Dismisses a dialog on click in one of two modes fixed by the constructor. The settings-activity
 * constructor (mode 0) first tracks the keep-original-info close event. The dialog-only
 * constructor (mode 1) just dismisses.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.app.Dialog;
import android.view.View;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import diagnostics.AbTestEvent;

public final class DismissDialogClickListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    /**
     * The activity argument is not stored; this constructor fixes mode 0.
     */
    public DismissDialogClickListener(LumaQSettingsActivity lumaQSettingsActivity, Dialog dialog) {
        this.mode = 0;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        Dialog dialog = this.dialog;
        switch (this.mode) {
            case 0:
                {
                    AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
                    AnalyticsTracker.track(AnalyticsEvent.KEEP_ORIGINAL_INFO_CLOSE_CLICK);
                    dialog.dismiss();
                    break;
                }
            default:
                {
                    AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
                    dialog.dismiss();
                    break;
                }
        }
    }

    /**
     * Mode 1 does no analytics and only dismisses.
     */
    public DismissDialogClickListener(Dialog dialog) {
        this.mode = 1;
        this.dialog = dialog;
    }
}
