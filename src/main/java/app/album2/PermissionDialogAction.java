package app.album2;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Handles the two buttons of a permission dialog. Both dismiss the dialog first. Kind 0 then asks
 * the activity to request media permission again. Any other kind logs a settings-click analytics
 * event tagged as an album permission and opens this app's system details settings.
 */
public final class PermissionDialogAction implements Function0<Unit> {

    public final int kind;

    public final Dialog dialog;
    public final LQAlbumListActivity activity;


    public PermissionDialogAction(Dialog dialog, LQAlbumListActivity activity, int i) {
        kind = i;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final Unit invoke() {
        switch (kind) {
            case 0: {
                final LQAlbumListActivity activity = this.activity;
                final Dialog dialog = this.dialog;
                // Dismissing first keeps the dialog from sitting over the permission prompt or the
                // settings screen that follows.
                dialog.dismiss();
                activity.requestMediaPermission(true);
                return Unit.INSTANCE;
            }
            default: {
                final LQAlbumListActivity activity2 = this.activity;
                final Dialog dialog2 = this.dialog;
                dialog2.dismiss();
                // buildProperties turns the pair into the map {permission_type=album}, which
                // becomes the event's attributes.
                AnalyticsTracker.trackWithProperties(
                    AnalyticsEvent.CAMERA_PERMISSION_SETTING_CLICK,
                    AnalyticsTracker.buildProperties("permission_type", "album"));
                // A package: Uri with this app's package name opens its own details page.
                activity2.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", activity2.getPackageName(), null)));
                return Unit.INSTANCE;
            }
        }
    }
}
