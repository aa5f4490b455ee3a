/*
 * Packs three kinds of background work into one Runnable: its private constructor stores arguments
 * in generic slots, and mode chooses how run casts them back. Mode 0 loads a play material for the
 * camera screen and hands the result to the UI thread. Mode 1 runs local face parsing over a photo
 * folder, times it and posts the outcome to the main thread. Mode 2 checks revisions against a
 * collage controller and delivers a palette sample only if they still match. Each public
 * constructor fixes the mode, so the casts in run match the slots it filled.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.relight.RelightCancellationSignal
import android.os.SystemClock
import app.album2.PreviewSemanticsLambda
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.AssetCacheStore
import pelnerex.gallery.MaterialLoader
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PreparedSelection
import app.camera4.StarCollageController
import app.filter.PolaroidRecord
import app.palette.PostcardPaletteState
import app.postcard.ValueMapper
import app.relight.LocalFaceParseAnalyzer
import app.util.Logger
import app.util.ThreadPools
import kotlin.jvm.internal.Ref
import java.io.File

/**
 * Slots are reused across modes: in mode 2, dbId holds the expected generation, and extra and
 * callback hold the two optional revisions.
 */
class DeferredTask private constructor(
    private val mode: Int,
    private val target: Any,
    private val payload: Any?,
    private val extra: Any?,
    private val dbId: Long,
    private val callback: Any?,
) : Runnable {
    constructor(
        activity: CameraCaptureActivity,
        identity: PelneRexIdentity,
        material: PlayMaterial,
        token: Long,
        onPrepared: PreparedSelection,
    ) : this(
        mode = 0,
        target = activity,
        payload = identity,
        extra = material,
        dbId = token,
        callback = onPrepared,
    )

    constructor(
        activity: PolaroidPhotoPreviewActivity,
        dbId: Long,
        photoDir: File,
        recordId: String,
        entry: PolaroidRecord,
    ) : this(
        mode = 1,
        target = activity,
        payload = photoDir,
        extra = recordId,
        dbId = dbId,
        callback = entry,
    )

    constructor(
        controller: StarCollageController,
        sample: PostcardPaletteState,
        expectedRevision: Long,
        expectedRegionRevision: Long?,
        expectedCardRegionRevision: Long?,
    ) : this(
        mode = 2,
        target = controller,
        payload = sample,
        extra = expectedRegionRevision,
        dbId = expectedRevision,
        callback = expectedCardRegionRevision,
    )

    override fun run() {
        when (mode) {
            0 -> {
                val activity = target as CameraCaptureActivity
                val identity = payload as PelneRexIdentity
                val material = extra as PlayMaterial
                val onPrepared = callback as PreparedSelection
                // Any Exception from building the store or loading yields null, so the UI task is
                // still posted, with a null material.
                val prepared = try {
                    val appContext = activity.applicationContext
                    val materialStore = MaterialLoader(
                        AssetCacheStore(
                            File(appContext.filesDir, "AnimalCoMaterialAssets"),
                            PreviewSemanticsLambda(appContext, 1),
                            ValueMapper(12),
                        ),
                    )
                    materialStore.loadMaterial(identity, material)
                } catch (e: Exception) {
                    Logger.error("CameraCaptureActivity", "play material load failed, token=$dbId", e)
                    null
                }
                // The token goes on as generation, together with the raw identity and material,
                // whether or not loading succeeded.
                activity.runOnUiThread(
                    ActivityTask(
                        owner = activity,
                        generation = dbId,
                        material = prepared,
                        identity = identity,
                        selection = onPrepared,
                        playMaterial = material,
                    ),
                )
            }
            1 -> {
                val outerActivity = target as PolaroidPhotoPreviewActivity
                val photoDir = payload as File
                val recordId = extra as String
                val entry = callback as PolaroidRecord
                val entryStartMillis = SystemClock.elapsedRealtime()
                // A mutable holder lets the lambda record the parse time. It stays 0 when analysis
                // throws, because also runs only on success.
                val faceParseCostMillis = Ref.LongRef()
                // runCatching captures any Throwable from analysis, so a failure is reported
                // through the log and the posted task instead of escaping the worker.
                val result = runCatching {
                    val cancelSignal = RelightCancellationSignal()
                    val parseStartMillis = SystemClock.elapsedRealtime()
                    LocalFaceParseAnalyzer.analyzePhotoDir(
                        context = outerActivity.applicationContext,
                        photoDir = photoDir,
                        cancellationSignal = cancelSignal,
                    ).also {
                        faceParseCostMillis.element = SystemClock.elapsedRealtime() - parseStartMillis
                    }
                }
                // The total spans the whole runCatching block, so it is at least face_parse; a
                // failure during parsing logs face_parse=0ms with a nonzero total.
                val entryEndMillis = SystemClock.elapsedRealtime()
                val entryCostMillis = entryEndMillis - entryStartMillis
                // success prints null when the call failed and false when the returned object has
                // no success flag.
                Logger.info(
                    "PolaroidPhotoPreview",
                    "relight entry perf precheck_worker: total=${entryCostMillis}ms, " +
                        "face_parse=${faceParseCostMillis.element}ms, success=${result.getOrNull()?.optBoolean("success", false)}, " +
                        "failure=${result.exceptionOrNull()?.javaClass?.simpleName ?: "none"}, dbId=$dbId",
                )
                ThreadPools.postToMain(
                    RelightPrecheckTask(
                        entryEndMillis,
                        outerActivity,
                        entryCostMillis,
                        dbId,
                        result,
                        recordId,
                        entry,
                        faceParseCostMillis,
                        photoDir,
                    ),
                )
            }
            else -> {
                val controller = target as StarCollageController
                val sample = payload as PostcardPaletteState
                val expectedRevision = dbId
                val expectedRegionRevision = extra as Long?
                val expectedCardRegionRevision = callback as Long?
                var apply = false
                // The checks are read and lastSample is written under controller.lock, so other
                // holders of that lock never see them half done.
                synchronized(controller.lock) {
                    // A null expected revision skips its check, and a non-null one also needs
                    // postcard to be true. For example, expectedRevision 7 against generation 8
                    // makes apply false, and the sample is dropped.
                    apply = controller.active &&
                        controller.generation == expectedRevision &&
                        (expectedRegionRevision == null || (controller.postcard && controller.regionRevision == expectedRegionRevision)) &&
                        (expectedCardRegionRevision == null || (controller.postcard && controller.revision == expectedCardRegionRevision))
                    if (apply) {
                        controller.lastSample = sample
                    }
                }
                // pendingRequest runs only after the lock is released, so the callback never
                // executes while holding controller.lock.
                if (apply) {
                    controller.pendingRequest?.invoke(sample)
                }
            }
        }
    }
}
