/*
 * Clears an activity's stored dialog reference when that dialog is dismissed, with kind choosing
 * the activity type and field.
 */
package app.relight.debug;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final AppCompatActivity owner;

    public DialogDismissListener(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Kind 0 expects a settings activity and any other value an album list activity. A
        // mismatched owner throws ClassCastException here.
        switch (kind) {
            case 0:
                ((LumaQSettingsActivity) owner).permissionDialog = null;
                break;
            default:
                ((LQAlbumListActivity) owner).limitedAccessDialog = null;
                break;
        }
    }
}
