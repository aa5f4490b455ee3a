/*
 * Handles the cancel button of the logout or delete-account dialog by recording the matching
 * cancel analytics event and then dismissing the dialog. Only the flag and the dialog are kept.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.app.Dialog;
import android.view.View;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import diagnostics.AbTestEvent;

public final class CancelDialogClickListener implements View.OnClickListener {
    /**
     * True for the delete-account dialog and false for logout; it picks which cancel event is
     * tracked.
     */
    public final boolean isDeleteAccount;
    public final Dialog dialog;

    public CancelDialogClickListener(LumaQSettingsActivity lQAboutActivity, boolean isDeleteAccount, Dialog dialog) {
        this.isDeleteAccount = isDeleteAccount;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
        AnalyticsEvent cancelEvent = this.isDeleteAccount ? 
            AnalyticsEvent.DELETE_ACCOUNT_CANCEL_CLICK : 
            AnalyticsEvent.LOGOUT_CANCEL_CLICK;
        AnalyticsTracker.track(cancelEvent);
        this.dialog.dismiss();
    }
}
