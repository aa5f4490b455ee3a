/*
 * Handles a face-precheck result on the main thread after worker-side parsing. It measures the
 * queue delay from startMillis and resets the relight button label. If the activity is still
 * alive, it reports pending relight results, stores a PrecheckState per record id and logs timing
 * lines. Reporting happens before the current-record check, so a result is reported even after the
 * user moves to another photo; the state map is written only while that photo is still shown, or
 * when no face was found or the check failed.
 */
package app.camera3

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import android.os.SystemClock
import app.camera.Strings
import app.filter.PolaroidRecord
import app.util.Logger
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import preview.PrecheckState

class RelightPrecheckTask(
    private val startMillis: Long,
    private val activity: PolaroidPhotoPreviewActivity,
    private val workerMillis: Long,
    private val dbId: Long,
    private val result: Result<JSONObject>,
    private val recordId: String,
    private val photo: PolaroidRecord,
    private val faceParseMillis: Ref.LongRef,
    private val file: File,
) : Runnable {
    override fun run() {
        val t1 = SystemClock.elapsedRealtime()
        // Measured with elapsedRealtime, so startMillis must come from the same clock for the
        // main_queue figure to be meaningful.
        val elapsed = t1 - startMillis
        // The label is reset on every path, including when the activity is finishing.
        activity.updateRelightButtonLabel(false)
        if (!activity.isFinishing && !activity.isDestroyed) {
            // A JSON result whose "success" is false or missing falls through to the NO_FACE path
            // below.
            result.onSuccess { json ->
                if (json.optBoolean("success", false)) {
                    // With filter output the result is reported as available. Without it,
                    // no_normal_map is reported only when ImageSaver does not still list the
                    // record as pending.
                    if (PolaroidPhotoPreviewActivity.hasFilterOutput(photo)) {
                        activity.reportPendingRelightResults(recordId, "success", "available")
                    } else if (!ImageSaver.isPendingRecord(recordId)) {
                        activity.reportPendingRelightResults(recordId, "no_normal_map", "missing_negative")
                    }
                    val current = activity.currentRecord()
                    // If the shown photo changed, its state is left untouched and only a perf line
                    // is logged.
                    if (current?.id != recordId) {
                        Logger.info("PolaroidPhotoPreview", "ignore relight precheck after current photo changed: recordId=" + recordId)
                        val builder = Strings.buildLongString(
                            workerMillis,
                            "relight entry perf main_ignored: reason=record_changed, worker=",
                            "ms, main_queue="
                        ).append(elapsed).append("ms, dbId=").append(dbId)
                        val msg = builder.toString()
                        Logger.info("PolaroidPhotoPreview", msg)
                        return@onSuccess
                    }
                    activity.relightStates[recordId] = PrecheckState.FACE_FOUND
                    // faceParseMillis is a shared LongRef read at run time, so the log shows
                    // whatever the worker had stored by then.
                    val elapsedParse = faceParseMillis.element
                    val builder = Strings.buildLongString(
                        workerMillis,
                        "relight entry perf precheck_passed: worker=",
                        "ms, main_queue="
                    ).append(elapsed).append("ms, face_parse=").append(elapsedParse).append("ms, dbId=").append(dbId)
                    val msg = builder.toString()
                    Logger.info("PolaroidPhotoPreview", msg)
                    return@onSuccess
                }
                // Reached only when the JSON says there is no success. The record is marked
                // NO_FACE, so later checks can see that no face was found.
                activity.relightStates.put(recordId, PrecheckState.NO_FACE)
                activity.reportPendingRelightResults(recordId, "no_face", "no_face")
                val builder = StringBuilder("relight entry perf main_ignored: reason=no_face, worker=").apply {
                    append(workerMillis)
                    append("ms, main_queue=")
                    append(elapsed)
                    append("ms, dbId=")
                }.append(dbId)
                val msg = builder.toString()
                Logger.info("PolaroidPhotoPreview", msg)
            }
            // A failed Result marks the record FAILED, reports system_error and logs the file path
            // with the throwable's class name.
            result.onFailure { throwable ->
                activity.relightStates.put(recordId, PrecheckState.FAILED)
                activity.reportPendingRelightResults(recordId, "system_error", "precheck_failed")
                Logger.log(5, "PolaroidPhotoPreview", "local face parse failed before relight: " + file.absolutePath, throwable)
                val elapsedParse = faceParseMillis.element
                val throwName = throwable.javaClass.simpleName
                val builder = Strings.buildLongString(
                    workerMillis,
                    "relight entry perf main_failed: worker=",
                    "ms, main_queue="
                ).append(elapsed).append("ms, face_parse=").append(elapsedParse).append("ms, failure=").append(throwName)
                    .append(", dbId=").append(dbId)
                val msg = builder.toString()
                Logger.info("PolaroidPhotoPreview", msg)
            }
        } else {
            // The finishing or destroyed activity path only logs. No state is written and nothing
            // is reported.
            val builder = Strings.buildLongString(
                workerMillis,
                "relight entry perf main_ignored: reason=activity_finishing, worker=",
                "ms, main_queue="
            ).append(elapsed).append("ms, dbId=").append(dbId)
            val msg = builder.toString()
            Logger.info("PolaroidPhotoPreview", msg)
        }
    }
}
