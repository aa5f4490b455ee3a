package preview

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.os.SystemClock
import app.filter.PolaroidRecord
import app.filter.PolaroidRecordStore
import app.relight.LocalFaceParseAnalyzer
import app.util.ThreadPools
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.internal.Ref

/**
 * The photo preview's face precheck on its worker: the record's image in photoDir is face-parsed,
 * and the result (or the failure) goes to app.camera3.RelightPrecheckTask on the main thread with
 * the worker and face-parse timings.
 */
class RelightPrecheckTask(
    val activity: PolaroidPhotoPreviewActivity,
    val dbId: Long,
    val photoDir: File,
    val recordId: String,
    val record: PolaroidRecord,
) : Runnable {
    override fun run() {
        val workerStart = SystemClock.elapsedRealtime()
        val faceParseMillis = Ref.LongRef()
        val image = PolaroidRecordStore.findPreviewImage(photoDir, false, false)
        val result = runCatching {
            if (image == null) throw FileNotFoundException("no image in " + photoDir.absolutePath)
            val parseStart = SystemClock.elapsedRealtime()
            LocalFaceParseAnalyzer.analyzeImageFile(
                activity.applicationContext, image, record.lrMirror == 1, RelightCancellationSignal(),
            ).also { faceParseMillis.element = SystemClock.elapsedRealtime() - parseStart }
        }
        val posted = SystemClock.elapsedRealtime()
        ThreadPools.postToMain(
            app.camera3.RelightPrecheckTask(
                posted, activity, posted - workerStart, dbId, result, recordId, record, faceParseMillis,
                image ?: photoDir,
            ),
        )
    }
}
