/*
 * Carries the results of loading a saved watermark record and hands all of them to the edit
 * activity in one call when run. This keeps the loading work separate from the step that applies
 * its results as a Runnable.
 */
package app.camera3;

import ai.ellalin.lumaq.PolaroidWatermarkEditActivity;

import android.graphics.Bitmap;

import animal.collage.snapshot.CreativeEffectSnapshotEnvelope;
import app.capture.RetroSparkleSnapshot;
import app.filter.PolaroidRecord;
import app.postcard.PostcardConfig;

import java.io.File;

public final class PolaroidSaveTask implements Runnable {
    public final PolaroidWatermarkEditActivity activity;
    public final String outputName;
    public final PolaroidRecord record;
    public final File outputFile;
    public final Bitmap adjustedBitmap;
    public final RetroSparkleSnapshot sparkleSnapshot;
    public final PostcardConfig template;
    public final CreativeEffectSnapshotEnvelope effectSnapshot;
    /**
     * The array reference is stored as given, so later changes to that array by its producer are
     * visible when run executes.
     */
    public final byte[] imageBytes;
    public final boolean enabled;
    public final long timestamp;

    public PolaroidSaveTask(PolaroidWatermarkEditActivity polaroidWatermarkEditActivity, String outputName, PolaroidRecord polaroidRecord, File file, Bitmap bitmap, RetroSparkleSnapshot retroSparkleSnapshot, PostcardConfig postcardConfig, CreativeEffectSnapshotEnvelope creativeEffectSnapshotEnvelope, byte[] imageBytes, boolean enabled, long timestamp) {
        this.activity = polaroidWatermarkEditActivity;
        this.outputName = outputName;
        this.record = polaroidRecord;
        this.outputFile = file;
        this.adjustedBitmap = bitmap;
        this.sparkleSnapshot = retroSparkleSnapshot;
        this.template = postcardConfig;
        this.effectSnapshot = creativeEffectSnapshotEnvelope;
        this.imageBytes = imageBytes;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments follow the constructor's order after the activity; applyLoadedRecord takes
        // them by position, so changing the order on one side only would pass values into the
        // wrong parameters.
        this.activity.applyLoadedRecord(this.outputName, this.record, this.outputFile, this.adjustedBitmap, this.sparkleSnapshot, this.template, this.effectSnapshot, this.imageBytes, this.enabled, this.timestamp);
    }
}
