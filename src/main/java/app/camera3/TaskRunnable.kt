/*
 * Runs one of several deferred actions, chosen by the integer kind, against untyped target,
 * payload and extra objects plus one Long value, casting each to whatever that branch needs.
 * Callers build an instance through one of three constructors that differ only in parameter order,
 * then hand it to a thread or executor. Several branches work in two phases: they compute on the
 * calling thread and post UI work through runOnUiThread, or they change shared state under a lock
 * and then act outside it. Most branches check the Long against a current request id or generation
 * first, so stale tasks do nothing.
 */
package app.camera3

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.PolaroidRelightActivity
import ai.ellalin.lumaq.ui.camera.CameraLutPreviewView
import analytics.sls.ContractLoader
import android.graphics.SurfaceTexture
import android.view.KeyEvent
import android.view.Surface
import android.webkit.WebView
import app.camera.LogHelper
import app.camera.SwipeHintController
import app.postcard.ValueMapper
import app.camera.creative.CameraOverlayController
import diagnostics.TraceSpan
import pelnerex.gallery.PelneRexAnalyticsValues
import pelnerex.gallery.PelneRexIdentity
import pelnerex.gallery.AssetCacheStore
import pelnerex.gallery.MaterialLoader
import pelnerex.gallery.PlayMaterial
import pelnerex.gallery.PlayMaterialsCatalog
import pelnerex.gallery.PreparedMaterial
import app.selrodex.CacheKey
import app.selrodex.PositionRepository
import app.selrodex.PositionState
import app.relight.ConsentChoice
import app.album2.PreviewSemanticsLambda
import app.tasks.PreviewPipeline
import app.util.Logger
import app.vision.StarCollageVision
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/*
 * 文件用途：TaskRunnable。按 kind 选择执行分支的 Runnable 任务对象。
 * 实现方式：构造时保存参数，run() 中根据 kind 执行对应逻辑。
 */
class TaskRunnable : Runnable {
    /**
     * Values 0 to 6 each have their own branch; any other value falls into the final else branch,
     * which treats the fields as a preview pipeline, a vision object and a trace span.
     */
    @JvmField val kind: Int
    /**
     * The object fields are untyped and cast in run(), so a mismatch between kind and field types
     * surfaces only as a ClassCastException when the task runs.
     */
    @JvmField val target: Any?
    @JvmField val payload: Any?
    @JvmField val extra: Any?
    @JvmField val value: Long

    /**
     * Only the position of the Long parameter tells the three constructors apart; this one takes
     * it fourth and requires the target to be a KeyEvent.Callback.
     */
    constructor(target: KeyEvent.Callback?, payload: Any?, extra: Any?, value: Long, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.extra = extra
        this.value = value
    }

    override fun run() {
        when (kind) {
        0 -> {
            val activity = target as CameraCaptureActivity
            val client = payload as ContractLoader
            val token = value
            val overlay = extra as CameraOverlayController
            // The contract refresh runs synchronously on the calling thread, before the follow-up
            // work is queued on the UI thread.
            client.refreshContract(true)
            activity.runOnUiThread(androidx.media3.common.video.d_2(activity, token, overlay, 3))
        }
        1 -> {
            val activity = target as CameraCaptureActivity
            val requestId = value
            val catalog = payload as PlayMaterialsCatalog
            val recentMaterials = extra as ArrayList<*>
            // A catalog result is applied only if its request id is still the activity's current
            // one and the panel can accept it; otherwise it is dropped without notice.
            if (requestId == activity.requestId && activity.canApplyCatalog() && activity.materialsPanelVisible) {
                activity.materialsCatalog = catalog
                activity.recentMaterials = recentMaterials
                activity.selectedIndex = 0
                activity.refreshMaterials(requestId)
            }
        }
        2 -> {
            val activity = target as CameraCaptureActivity
            val catalog = payload as PlayMaterialsCatalog
            val identity = extra as PelneRexIdentity
            val requestId = value
            // This list is replaced by the matching theme's materials even when no material id
            // matches, so the UI runnable can receive a non-empty list with no selection.
            var materials: List<PlayMaterial> = Collections.emptyList()
            // If several plays share an id, the first one in catalog order is used.
            val content = catalog.plays.firstOrNull { it.id == identity.playId }
            var selected: PlayMaterial? = null
            var analyticsValues: PelneRexAnalyticsValues? = null
            if (content != null) {
                // 依次匹配分类、主题和素材；找到素材后只结束最内层循环
                for (category in content.categories) {
                    if (category.id != identity.categoryId) {
                        continue
                    }
                    for (theme in category.themes) {
                        if (theme.id != identity.themeId) {
                            continue
                        }
                        materials = theme.materials
                        for (material in materials) {
                            if (material.id != identity.materialId) {
                                continue
                            }
                            val materialName = material.displayName
                            val categoryName = category.displayName
                            var themeName = theme.nameZh
                            // A blank Chinese name falls back to the English one.
                            if (themeName.isBlank()) {
                                themeName = theme.nameEn
                            }
                            // Analytics values exist only when a material matched; in every other
                            // case they stay null.
                            analyticsValues = PelneRexAnalyticsValues(materialName, categoryName, themeName, material.sort)
                            selected = material
                            break
                        }
                    }
                }
            }
            var prepared: PreparedMaterial? = null
            // Loading is skipped when nothing matched or a newer request has replaced this one,
            // and any exception during loading becomes null, so the result posted below is null in
            // every failure case.
            if (selected != null && requestId == activity.requestId) {
                prepared = try {
                    val applicationContext = activity.applicationContext
                    val filesDir = applicationContext.filesDir
                    val file = File(filesDir, "AnimalCoMaterialAssets")
                    val source = PreviewSemanticsLambda(applicationContext, 1)
                    val factory = ValueMapper(12)
                    val store = AssetCacheStore(file, source, factory)
                    MaterialLoader(store).loadMaterial(identity, selected)
                } catch (_: Exception) {
                    null
                }
            }
            // It is posted in every case, so the UI side must handle a null prepared material and
            // null analytics values.
            activity.runOnUiThread(MaterialReadyRunnable(activity, requestId, prepared, analyticsValues, identity, catalog, materials))
        }
        3 -> {
            val webView = target as WebView
            val activity = payload as PolaroidRelightActivity
            val webDir = extra as File?
            val document = value
            webView.removeAllViews()
            // The activity's reference is cleared only if it still points at this WebView, so a
            // newer WebView installed in the meantime keeps its reference.
            if (webView == activity.webView) {
                activity.webView = null
            }
            webView.destroy()
            // A value of zero or less, or a missing directory, only tears the old WebView down
            // without loading a new page.
            if (webDir != null && document > 0L) {
                activity.loadRelightWeb(webDir, document, activity.stageLabel)
            }
        }
        4 -> {
            val activity = target as PolaroidRelightActivity
            val choice = payload as AtomicReference<ConsentChoice?>
            val latch = extra as CountDownLatch
            val document = value
            val dialog = activity.mobileDataDialog
            dialog?.dismiss()
            activity.mobileDataDialog = null
            activity.mobileDataPromptShowing = false
            // The choice is stored before countDown, so a thread blocked on the latch reads
            // NETWORK_CHANGED as soon as it is released.
            choice.set(ConsentChoice.NETWORK_CHANGED)
            latch.countDown()
            Logger.info("PolaroidRelight", "mobile consent dialog dismissed: reason=network_changed, versionCode=$document")
        }
        5 -> {
            val view = target as CameraLutPreviewView
            val generation = value
            val surfaceTexture = payload as SurfaceTexture?
            val surface = extra as Surface?
            val listener = view.cameraInputSurfaceListener
            // Without a listener the branch does nothing at all, including the argument check
            // below.
            if (listener != null) {
                val activity = listener.activity
                if (activity.realtimePreviewEnabled && activity.pendingPreview != null) {
                    // This flag is set before validation, so it stays set even if the arguments
                    // are rejected.
                    activity.pendingPreviewSurfaceAttached = true
                }
                val camera = activity.cameraController
                // Generation must be positive and texture and surface must be given together or
                // both left null; for example generation 3 with a texture but no surface throws.
                if (generation <= 0L || (surfaceTexture == null) != (surface == null)) {
                    throw IllegalArgumentException("Invalid realtime preview surface")
                }
                var released = 0L
                var changed = false
                var outputSwitched = false
                synchronized(camera.stateLock) {
                    val previous = camera.getPreviewOutput()
                    val previousGeneration = if (previous != null) previous.generation else 0L
                    val current = camera.activeRequest
                    // Attach case: a new request replaces the current one when the generation or
                    // either object differs, and the old generation is tagged and released only
                    // when its generation differs.
                    if (surfaceTexture != null && surface != null) {
                        if (current == null || current.generation != generation || current.display !== surfaceTexture || current.pending !== surface) {
                            if (current != null && current.generation != generation) {
                                camera.activeRequestTags.add(current.generation)
                                released = current.generation
                            } else {
                                released = 0L
                            }
                            val request = SwipeHintController().also {
                                it.generation = generation
                                it.display = surfaceTexture
                                it.pending = surface
                            }
                            camera.activeRequest = request
                            changed = true
                        } else {
                            released = 0L
                            changed = false
                        }
                    } else {
                        // Detach case: the given generation is always tagged and released, but the
                        // active request is cleared only if it has that generation; detaching 5
                        // while 6 is active leaves 6 in place and reports no change.
                        camera.activeRequestTags.add(generation)
                        if (current != null && current.generation == generation) {
                            camera.activeRequest = null
                            changed = true
                            released = generation
                        } else {
                            released = generation
                            changed = false
                        }
                    }
                    val output = camera.getPreviewOutput()
                    // A missing preview output counts as generation 0 on both sides of this
                    // comparison.
                    outputSwitched = previousGeneration != (if (output != null) output.generation else 0L)
                }
                // The frame is released after the lock is dropped, so releaseFrame runs without
                // stateLock held.
                if (released != 0L) {
                    camera.releaseFrame(released)
                }
                val builder = LogHelper.newBuilder(generation, "setRealtimePreviewSurface: generation=", ", available=")
                LogHelper.appendFlags(builder, surface != null, ", changed=", changed, ", outputEnabled=")
                LogHelper.appendFlagAndLog(
                    builder.append(camera.realtimePreviewOutputEnabled).append(", sessionConfigured="),
                    camera.sessionConfigured,
                    "CameraManagerHelper",
                )
                // The preview is restarted only when this call changed the request, the output
                // generation switched, and realtime output is enabled.
                if (changed && outputSwitched && camera.realtimePreviewOutputEnabled) {
                    // The flag is first derived from whether a device exists or is opening, then
                    // forced to true when a restart is actually issued below.
                    camera.previewReopenPending = camera.cameraDevice != null || camera.cameraOpening
                    val restart = camera.textureView
                    if (camera.sessionConfigured && restart != null && restart.isAvailable && !camera.closing) {
                        camera.previewReopenPending = true
                        camera.restartPreviewAsync(restart, "realtime_preview_surface_changed", true)
                    }
                }
            }
        }
        6 -> {
            val repository = target as PositionRepository
            val document = value
            val owner = payload as CacheKey
            val state = extra as io.flutter.plugin.editing.a_2
            synchronized(repository.lock) {
                // A completion whose generation or key no longer matches the repository is
                // discarded, and its in-flight marker is left untouched.
                if (repository.generation != document || owner != repository.key) {
                    return
                }
                repository.inflight = null
            }
            // Publishing happens outside the lock, after the in-flight marker has been cleared.
            repository.publish(state.b_4 as PositionState)
        }
        else -> {
            val detector = target as PreviewPipeline
            val manager = payload as StarCollageVision
            val frame = value
            val span = extra as TraceSpan
            // A session starts only for the currently requested frame, on the same landmarker
            // instance, and not twice for one frame. lastOutputTime moves only after reset returns, so
            // a failed frame can be retried.
            if (detector.running && detector.landmarker === manager && frame == detector.generation && detector.lastOutputTime != frame) {
                try {
                    manager.reset(frame)
                    detector.lastOutputTime = frame
                } catch (throwable: Throwable) {
                    // A failed reset ends the session with this span and frame number.
                    detector.failSession(span, "lifecycle_failed", frame)
                }
            }
        }
    }
}

    /**
     * Takes the Long second; the fields end up the same as with the other constructors.
     */
    constructor(target: Any?, value: Long, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.value = value
        this.payload = payload
        this.extra = extra
    }

    /**
     * Takes the Long third; only the argument order differs from the other overloads.
     */
    constructor(target: Any?, payload: Any?, value: Long, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.payload = payload
        this.value = value
        this.extra = extra
    }
}
