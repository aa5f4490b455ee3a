/*
 * Runs off the main thread to prepare the normal-map model and generate relight material maps for
 * one record, then posts the outcome to the main thread. Inside runCatching it downloads or
 * locates the model, reports stage timing, reads any stored material model for the record, runs
 * inference, and saves the new model name. Any exception, including a cancellation raised by the
 * signal, becomes a failed Result. That Result and a flag showing whether model preparation
 * finished are handed to ActivityTask.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.os.SystemClock
import app.image.RelightCallback
import app.relight.DownloadPriority
import app.relight.ModelDownloadCoordinator
import app.relight.NormalMapInference
import app.relight.RelightInputMode
import app.util.Logger
import app.util.ThreadPools
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

class RelightMaterialTask(val activity: PolaroidRelightActivity, val signal: RelightCancellationSignal, val allowDownload: Boolean, val inputFile: File, val recordId: Long, val keepOriginal: Boolean, val compressedFile: File?) : java.lang.Runnable {
    override fun run() {
        val callback = RelightCallback(this.signal, this.activity, 14)
        // The flag is set only after the model step returns and passes its cancel check. It
        // therefore stays false when the failure happened during model preparation.
        val wasDownloadAttempted = Ref.BooleanRef()
        val materialTaskResult = kotlin.runCatching {
            val context = this.activity.getApplicationContext()
            val callback2 = RelightBridge(this.activity, 2)
            val modelResult = ModelDownloadCoordinator.downloadModel(
                context,
                this.signal,
                callback,
                callback2,
                DownloadPriority.INTERACTIVE,
                this.allowDownload
            )
            this.signal.throwIfCancelled("model_download")
            wasDownloadAttempted.element = true
            val variantName = modelResult.variant
            val modelPath = modelResult.modelFile.absolutePath
            val metadataPath = modelResult.metadataFile.absolutePath
            Logger.info("PolaroidRelight", "normal model ready: variant=$variantName, file=$modelPath, metadata=$metadataPath")
            val stageStartTime = SystemClock.elapsedRealtime()
            this.activity.reportLoadingStageResult("resource_prepare", "success")
            this.activity.recordStageStartTime(stageStartTime, "material_generate")
            // The UI refresh runs on the main thread and is skipped if cancellation arrived in the
            // meantime.
            ThreadPools.postToMain { if (!this.signal.isCancelled()) this.activity.updateViewState() }
            val inference = NormalMapInference(this.activity, this.signal)
            val repository = this.activity.repository
            val recordIdString = this.recordId.toString()
            var preservedMaterialModel: String? = null
            // The stored model is read under the repository lock. A blank or whitespace-only value
            // counts as no stored model.
            synchronized(repository) {
                val existingRecord = repository.findRecord(recordIdString)
                val preservedModel = existingRecord?.relightMaterialModel
                val trimmedModel = preservedModel?.trim()?.toString()
                if (!trimmedModel.isNullOrEmpty()) {
                    preservedMaterialModel = trimmedModel
                }
            }
            val currentRecord = this.activity.repository.getRecordSnapshot(this.recordId.toString())
            // This flag is true only when a snapshot of the record exists and its lrMirror equals
            // 1.
            val outputDir = currentRecord != null && currentRecord.lrMirror == 1
            val generatedResult = inference.generateMaterialMaps(this.inputFile, this.recordId, modelResult, preservedMaterialModel, !this.keepOriginal, outputDir, if (this.compressedFile != null) RelightInputMode.RELIGHT_INPUT_COMPRESSED else RelightInputMode.AUTO)
            // When maps were generated, a missing model name or a failed save throws an exception,
            // which turns the whole result into a failure.
            if (generatedResult.generated) {
                val graphName = generatedResult.relightMaterialModel
                    ?: throw IOException("Material inference completed without graph_name")
                if (!this.activity.repository.updateRelightMaterialModel(this.recordId.toString(), graphName)) {
                    throw IOException("Failed to persist relight material model: recordId=" + this.recordId + ", graphName=" + graphName)
                }
            }
            generatedResult
        }
        ThreadPools.postToMain(ActivityTask(this.signal, this.activity, this.inputFile, materialTaskResult, this.recordId, wasDownloadAttempted, 1))
    }
}
