/*
 * Routes a system back press to one of several screens, choosing the handler by the mode given at
 * construction. The target is cast to the class that mode expects, so target and mode must be
 * paired to match, or the cast throws ClassCastException.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidRelightActivity;
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity;

import androidx.activity.OnBackPressedCallback;

import app.update.UpdatePopupController;

import java.lang.ref.WeakReference;

public final class BackPressCallback extends OnBackPressedCallback {
    public final int mode;
    public final Object target;

    public BackPressCallback(Object target, int mode) {
        // Passing true registers the callback as enabled, so it intercepts back presses from the
        // moment it is added to a dispatcher.
        super(true);
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void handleOnBackPressed() {
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    PolaroidRelightActivity relight = (PolaroidRelightActivity) target;
                    WeakReference reference = PolaroidRelightActivity.activeInstance;
                    relight.handleBack("system", null);
                    return;
                }
            case 1:
                {
                    LumaQOnboardingImmersiveActivity onboarding = (LumaQOnboardingImmersiveActivity) target;
                    onboarding.handleBack();
                    return;
                }
            case 2:
                ((UpdatePopupController) target).dismissOptional();
                return;
            // Any mode other than 0, 1 or 2 lands here: in album mode the albums are reloaded with
            // both flags false, otherwise the activity finishes.
            default:
                {
                    LQAlbumListActivity album = (LQAlbumListActivity) target;
                    if (album.getAlbumMode()) {
                        album.loadAlbums(false, false);
                    } else {
                        album.finish();
                    }
                    return;
                }
        }
    }
}
