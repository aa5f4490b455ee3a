package app.album2;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;

import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callback with no arguments: kind 0 closes the album list activity, and any other kind opens the
 * system app-details settings screen for this app.
 */
public final class FinishOrSettingsAction
    implements Function0<Unit> {

    public final int kind;

    public final LQAlbumListActivity activity;


    public FinishOrSettingsAction(
            LQAlbumListActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0: {
                final LQAlbumListActivity activity = this.activity;
                activity.finish();
                return Unit.INSTANCE;
            }
            default: {
                final LQAlbumListActivity activity2 = this.activity;
                // A Uri of the form package:<own package name> makes the settings action open this
                // app's own details page, where the user can grant permissions.
                activity2.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity2.getPackageName(), null)));
                return Unit.INSTANCE;
            }
        }
    }
}
