/*
 * Launches, or rolls back, the album media permission request for the activity. The constructor
 * overload sets kind: (activity, flag) gives kind 1, the rollback, and (flag, activity) gives kind
 * 0, the request. The request persists the handled flag as true, builds the permission list for
 * the running Android version and launches the activity's permission launcher. The rollback clears
 * the activity's waiting flags, persists the handled flag as false, and resets the activity's
 * state if permission is still missing.
 */
package app.album2;

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.lumaq.support.LumaUtils;
import app.util.Logger;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PermissionRequestTask implements Runnable {

    public final int kind;

    /**
     * When true, neither branch writes the persisted permission-handled flag, and only the
     * in-memory steps run.
     */
    public final boolean skipStatePersist;
    public final LQAlbumListActivity activity;


    public PermissionRequestTask(LQAlbumListActivity activity, boolean z) {
        kind = 1;
        this.activity = activity;
        skipStatePersist = z;
    }

    public PermissionRequestTask(boolean b, LQAlbumListActivity activity) {
        kind = 0;
        skipStatePersist = b;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = kind;
        boolean bl = skipStatePersist;
        LQAlbumListActivity activity = this.activity;
        switch (i) {
            case 0: {
                final LQAlbumListActivity activity3 = activity;
                // A failed persist is only logged as a warning, and the permission request is
                // still launched.
                if (!bl && !LumaUtils.setAlbumPermissionHandled(true)) {
                    Logger.warn("LQAlbumListActivity", "Album permission request state could not be persisted.");
                }
                final ActivityResultLauncher<String[]> launcher = activity3.permissionLauncher;
                final List<String> factory = CollectionsKt.createListBuilder();
                // Example: API 34 and up asks for READ_MEDIA_IMAGES plus
                // READ_MEDIA_VISUAL_USER_SELECTED. API 33 asks only for READ_MEDIA_IMAGES. API 32
                // and below asks for READ_EXTERNAL_STORAGE.
                final int build_version = android.os.Build.VERSION.SDK_INT;
                if (build_version >= 33) {
                    factory.add("android.permission.READ_MEDIA_IMAGES");
                    if (build_version >= 34) {
                        factory.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
                    }
                } else {
                    factory.add("android.permission.READ_EXTERNAL_STORAGE");
                }
                final List<String> permissions = CollectionsKt.build(factory);
                final int arraySize = 0;
                // A zero-length array lets toArray allocate an array of the right size and type
                // for the launcher's String[] input.
                launcher.launch(((Collection<String>) permissions).toArray(new String[arraySize]));
                return;
            }
            default: {
                final LQAlbumListActivity activity2 = activity;
                // Both flags are cleared before the permission check, so the activity no longer
                // waits for a result even if permission was granted meanwhile.
                activity2.awaitingPermissionResult = false;
                activity2.pausedForPermission = false;
                if (!bl && !LumaUtils.setAlbumPermissionHandled(false)) {
                    Logger.warn("LQAlbumListActivity", "Album permission request state rollback could not be persisted.");
                }
                // Only a still-missing permission resets state; if permission was granted in the
                // meantime, the loaded state stays.
                if (!activity2.hasMediaPermission()) {
                    activity2.resetState();
                }
                return;
            }
        }
    }
}
