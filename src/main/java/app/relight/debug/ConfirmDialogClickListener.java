/*
 * Handles the confirm button of the logout or delete-account dialog. A delete needs agreed[0] to
 * be true; otherwise only a toast is shown. When allowed, it tracks the confirm event and
 * dismisses the dialog. It then starts a session check on the AccountAuthService instance, passing
 * a new PostcardPaletteController that carries the settings activity and the delete flag.
 */
package app.relight.debug;

import ai.ellalin.lumaq.R;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.palette.PostcardPaletteController;
import app.util.ToastUtils;
import diagnostics.AbTestEvent;

public final class ConfirmDialogClickListener implements View.OnClickListener {
    public final LumaQSettingsActivity activity;
    public final boolean isDeleteAccount;
    /**
     * One-element array read at click time, so whatever was written into slot 0 after construction
     * is what counts.
     */
    public final boolean[] agreed;
    public final Dialog dialog;

    public ConfirmDialogClickListener(LumaQSettingsActivity lQAboutActivity, boolean isDeleteAccount, boolean[] agreed, Dialog dialog) {
        this.activity = lQAboutActivity;
        this.isDeleteAccount = isDeleteAccount;
        this.agreed = agreed;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
        LumaQSettingsActivity settingsActivity = this.activity;

        // Deleting the account requires the agreement checkbox to be ticked
        if (this.isDeleteAccount && !this.agreed[0]) {
            int messageRes = R.string.settings_cancel_account_agreement_required;
            ToastUtils.showToast(settingsActivity, settingsActivity.getString(messageRes), Toast.LENGTH_SHORT);
            // Returning here leaves the dialog open and tracks no event, so the user can tick the
            // box and press confirm again.
            return;
        }

        AnalyticsEvent confirmEvent = this.isDeleteAccount ? 
            AnalyticsEvent.DELETE_ACCOUNT_CONFIRM_CLICK : 
            AnalyticsEvent.LOGOUT_CONFIRM_CLICK;
        AnalyticsTracker.track(confirmEvent);
        
        this.dialog.dismiss();
        
        PostcardPaletteController palette = new PostcardPaletteController();
        palette.target = settingsActivity;
        // The controller gets its target and the delete flag before it is handed to the service.
        palette.callbackInvoked = this.isDeleteAccount;
        
        // Delete goes through checkSession and logout through checkSessionUpdate, each given the
        // same controller.
        if (this.isDeleteAccount) {
            AccountAuthService.getInstance().checkSession(palette);
            return;
        }
        AccountAuthService.getInstance().checkSessionUpdate(palette);
    }
}
