/*
 * Click listener for the guest settings screen, chosen by action. Action 0 opens the nickname
 * editor through the activity's result launcher, so the registered result callback gets what the
 * editor returns. Any other value closes the screen.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQGuestSettingsActivity;
import ai.ellalin.lumaq.ui.settings.LumaQNicknameEditActivity;

import android.content.Intent;
import android.view.View;

public final class GuestSettingsClickListener implements View.OnClickListener {
    public final int action;
    public final LumaQGuestSettingsActivity activity;

    public GuestSettingsClickListener(LumaQGuestSettingsActivity lumaQGuestSettingsActivity, int i) {
        this.action = i;
        this.activity = lumaQGuestSettingsActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        LumaQGuestSettingsActivity lumaQGuestSettingsActivity = this.activity;
        switch (i) {
            case 0:
                // getClass here serves only as a null check on the activity before it is used as
                // the intent's context.
                lumaQGuestSettingsActivity.getClass();
                Intent intent = new Intent(lumaQGuestSettingsActivity, LumaQNicknameEditActivity.class);
                // The current nickname goes along under "extra_nickname". The launch goes through
                // the activity's nicknameLauncher, not startActivity.
                intent.putExtra("extra_nickname", lumaQGuestSettingsActivity.nickname);
                lumaQGuestSettingsActivity.nicknameLauncher.launch(intent);
                return;
            default:
                // Every action other than 0, for example 1, lands here and finishes the activity.
                lumaQGuestSettingsActivity.finish();
                return;
        }
    }
}
