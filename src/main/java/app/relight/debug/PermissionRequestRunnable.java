/*
 * Runs one of four permission steps for the settings screen, chosen by mode. Mode 0 requests album
 * access, 1 rolls back the album request, 2 requests fine location, and any other value rolls back
 * the location request. Each request step first stores a handled flag, logging a warning if that
 * fails, then launches one of the activity's permission launchers.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity;

import android.Manifest;
import android.os.Build;

import app.lumaq.support.LumaUtils;
import app.prefs.SharedPrefsCache;
import app.util.Logger;
import diagnostics.AbTestEvent;

public final class PermissionRequestRunnable implements Runnable {
    public final int mode;
    public final LumaQSettingsActivity activity;

    public PermissionRequestRunnable(LumaQSettingsActivity lQAboutActivity, int mode) {
        this.mode = mode;
        this.activity = lQAboutActivity;
    }

    @Override
    public final void run() {
        LumaQSettingsActivity settingsActivity = this.activity;

        switch (this.mode) {
            case 0:
                AbTestEvent event = LumaQSettingsActivity.albumSaveConfig;
                // The flag is written before the prompt appears, so it stays set even if the user
                // denies. A failed write is only logged and the request still goes ahead.
                if (!LumaUtils.setAlbumPermissionHandled(true)) {
                    Logger.warn("LumaQSettingsActivity", "Album permission request state could not be persisted.");
                }
                
                String[] permissions;
                int sdkVersion = Build.VERSION.SDK_INT;
                
                // Example: API 34 asks for images plus user-selected visual media, API 33 for
                // images only, API 30 for READ_EXTERNAL_STORAGE and API 28 for
                // WRITE_EXTERNAL_STORAGE.
                if (sdkVersion >= 34) {
                    permissions = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                    };
                } else if (sdkVersion >= 33) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
                } else if (sdkVersion >= 29) {
                    permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                // The multiple-permissions launcher is used because the array can hold two
                // entries.
                settingsActivity.requestMultiplePermissionsLauncher.launch(permissions);
                break;
                
            case 1:
                AbTestEvent event2 = LumaQSettingsActivity.albumSaveConfig;
                settingsActivity.rollbackAlbumPermissionRequest();
                break;
                
            case 2:
                AbTestEvent event3 = LumaQSettingsActivity.albumSaveConfig;
                // Stores 1 under the location handled key; a false result only triggers the
                // warning.
                if (!SharedPrefsCache.putIntAndCommit(1, "ai.lm.cam_view", "location_permission_request_handled")) {
                    Logger.warn("LumaQSettingsActivity", "Location permission request state could not be persisted.");
                }
                // Location uses the single-permission launcher with one permission string.
                settingsActivity.requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
                
            default:
                AbTestEvent event4 = LumaQSettingsActivity.albumSaveConfig;
                settingsActivity.rollbackLocationPermissionRequest();
        }
    }
}
