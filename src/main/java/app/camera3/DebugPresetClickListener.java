/*
 * Handles a pick from a debug list dialog on PolaroidRelightActivity, where files holds the listed
 * entries and which indexes into it. The constructor's argument order sets the mode: (activity,
 * baseDir, files) gives mode 1, which switches the relight source material, and (baseDir, files,
 * activity) gives mode 0, which applies a preset. Both modes dismiss the dialog and validate the
 * chosen entry against baseDir; on rejection they show the validator's message and log a warning.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidRelightActivity;
import ai.ellalin.lumaq.relight.RelightCancellationSignal;

import android.content.DialogInterface;

import app.camera.LogHelper;
import app.relight.RelightPhotoFiles;
import app.relight.Validation;
import app.util.Logger;
import app.util.ThreadPools;
import app.util.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public final class DebugPresetClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final PolaroidRelightActivity activity;
    public final File baseDir;
    public final List files;

    public DebugPresetClickListener(PolaroidRelightActivity activity, File baseDir, List files) {
        mode = 1;
        this.activity = activity;
        this.baseDir = baseDir;
        this.files = files;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                {
                    File baseDir = this.baseDir;
                    List files = this.files;
                    PolaroidRelightActivity activity = this.activity;
                    WeakReference reference = PolaroidRelightActivity.activeInstance;
                    // Dismissed before validation, so the dialog closes even when the choice is
                    // rejected.
                    dialog.dismiss();
                    Validation result = RelightPhotoFiles.validatePreset(baseDir, (File) files.get(which));
                    String message = result.message;
                    // Accepted only when validation succeeds and returns parameters; a passing
                    // result without params is treated as a rejection.
                    if (result.ok) {
                        JSONObject preset = result.params;
                        if (preset != null) {
                            // The preset is kept as JSON text and the relight page is reloaded
                            // with the current photo and material id; without a photo directory
                            // the preset is only stored.
                            activity.debugPresetJson = preset.toString();
                            File source = activity.photoDir;
                            if (source != null) {
                                activity.loadRelightWeb(source, activity.materialDbId, null);
                            }
                            File resolved = result.file;
                            // The toast shows the path relative to baseDir, preferring the
                            // resolved file over the entry picked from the list.
                            ToastUtils.showToast(activity,
                                    "\u5df2\u9009\u62e9\u9884\u8bbe\uff1a"
                                    + RelightPhotoFiles.relativePathOf(baseDir, resolved == null ? (File) files.get(which) : resolved), 0);
                            return;
                        }
                    }
                    ToastUtils.showToast(activity, message, 0);
                    Logger.warn("PolaroidRelight",
                            "debug preset rejected: " + ((File) files.get(which)).getAbsolutePath() + ", " + message);
                    return;
                }
            default:
                {
                    PolaroidRelightActivity activity = this.activity;
                    File baseDir = this.baseDir;
                    List files = this.files;
                    WeakReference reference = PolaroidRelightActivity.activeInstance;
                    dialog.dismiss();
                    File file = (File) files.get(which);
                    Validation result = RelightPhotoFiles.validateMaterialDir(baseDir, file);
                    String message = result.message;
                    if (result.ok) {
                        File material = result.file;
                        if (material != null) {
                            LogHelper.logConcat("switch debug relight material: ", material.getAbsolutePath(), "PolaroidRelight");
                            // Running relight work is cancelled and any queued relight task
                            // removed before the new material is set, and a fresh cancellation
                            // signal replaces the old one, so the new plan is not tied to the
                            // previous material's signal.
                            activity.cancelRelightWork("debug_material_switch");
                            activity.relightReady = false;
                            ThreadPools.removeMainCallbacks(activity.pendingRelightTask);
                            activity.cancelSignal = new RelightCancellationSignal();
                            activity.photoDir = material;
                            // Set before startPlan, which receives the value read back from the
                            // activity, so the new plan starts with an id of -1.
                            activity.materialDbId = -1L;
                            activity.preparePlan(material, false, false, 0);
                            activity.startPlan(material, activity.materialDbId);
                            ToastUtils.showToast(activity, "\u5df2\u5207\u6362\u7d20\u6750\uff1a" + RelightPhotoFiles.relativePathOf(baseDir, material), 0);
                            return;
                        }
                    }
                    ToastUtils.showToast(activity, message, 0);
                    Logger.warn("PolaroidRelight", "debug material rejected: " + file.getAbsolutePath() + ", " + message);
                    return;
                }
        }
    }

    public DebugPresetClickListener(File baseDir, List files, PolaroidRelightActivity activity) {
        mode = 0;
        this.baseDir = baseDir;
        this.files = files;
        this.activity = activity;
    }
}
