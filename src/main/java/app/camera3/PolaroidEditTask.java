/*
 * Runs a deferred step for the watermark edit screen. Kind 0 just closes the activity. Any other
 * kind ends the rendering state and then, if the activity is still live, shows a save-failed toast
 * and closes it; if the activity is already finishing or destroyed, it releases its bitmaps
 * instead.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity;
import ai.ellalin.lumaq.R;

import app.util.ToastUtils;

public final class PolaroidEditTask implements Runnable {
    public final PolaroidWatermarkEditActivity activity;
    public final int kind;

    public PolaroidEditTask(PolaroidWatermarkEditActivity polaroidWatermarkEditActivity, int kind) {
        this.kind = kind;
        this.activity = polaroidWatermarkEditActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        PolaroidWatermarkEditActivity polaroidWatermarkEditActivity = this.activity;
        switch (kind) {
            case 0:
                polaroidWatermarkEditActivity.finish();
                break;
            default:
                polaroidWatermarkEditActivity.setRendering(false);
                // A toast and finish are only attempted on an activity that is neither finishing
                // nor destroyed; otherwise the bitmaps are freed without touching the UI.
                if (!polaroidWatermarkEditActivity.isFinishing() && !polaroidWatermarkEditActivity.isDestroyed()) {
                    ToastUtils.showToast(polaroidWatermarkEditActivity, polaroidWatermarkEditActivity.getString(R.string.polaroid_edit_save_failed), 0);
                    polaroidWatermarkEditActivity.finish();
                    break;
                } else {
                    polaroidWatermarkEditActivity.releaseBitmaps();
                    break;
                }
        }
    }
}
