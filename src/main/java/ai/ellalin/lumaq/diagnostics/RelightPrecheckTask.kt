package ai.ellalin.lumaq.diagnostics

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import app.camera3.CapturedRecordCallback
import app.filter.PolaroidRecord
import app.filter.RelightEntryChecker
import app.filter.RelightResult
import app.relight.LocalFaceParseAnalyzer
import app.util.Logger
import app.util.ThreadPools
import java.io.File

/**
 * The album's background face check before relight opens: the original photo is analyzed, and the
 * result (READY with a face, NO_FACE without, FAILED when the analysis throws) is handed to
 * onResult on the main thread.
 */
class RelightPrecheckTask(
    val checker: RelightEntryChecker,
    val activity: CapturedImageListActivity,
    val sourceFile: File,
    val record: PolaroidRecord,
    val onResult: CapturedRecordCallback,
) : Runnable {
    override fun run() {
        val result = try {
            val json = LocalFaceParseAnalyzer.analyzeImageFile(
                activity.applicationContext, sourceFile, record.lrMirror == 1, RelightCancellationSignal(),
            )
            if (json.optBoolean("success", false)) RelightResult.READY else RelightResult.NO_FACE
        } catch (e: Exception) {
            Logger.warn("PolaroidRelight", "album relight precheck failed: recordId=${record.id}", e)
            RelightResult.FAILED
        }
        ThreadPools.postToMain { onResult.invoke(result) }
    }
}
