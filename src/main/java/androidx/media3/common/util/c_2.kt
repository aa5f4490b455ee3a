/*
 * Runs one of several posted tasks chosen by a. c is the target object, b is an integer such as a
 * generation, request token or slop, and d is the payload. Several cases compare b with the
 * target's current generation, request or slop and drop the work when it no longer matches, so
 * results from an older load never overwrite newer state. Case 10 filters and sorts records, then
 * posts a new instance with type 9 and the same token to the main thread, so those two cases
 * always run in that order.
 */
package androidx.media3.common.util

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView
import android.graphics.Bitmap
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import app.album2.AlbumInfo
import app.album2.ImageQuality
import app.album2.PhotoAsset
import app.album2.PreviewPageHolder
import app.album2.clearTouchDelegate
import app.camera.KeyedComparator
import app.camera3.ImportResultCallback
import app.camera6.TouchDelegateState
import app.filter.PolaroidRecord
import app.gallery.GalleryPreviewController
import app.lumaq.support.LumaUtils
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import gpu.raw.BitmapTextureCache

/**
 * 按 [a] 分派执行的 Runnable：[c]、[b]、[d] 为对应任务的参数。
 */
class c_2(
    @JvmField val c: Any?,
    @JvmField val b: Int,
    @JvmField val d: Any?,
    @JvmField val a: Int,
) : Runnable {

    /**
     * Holds the same fields with the payload before the integer. A call such as c_2(data, opCode,
     * filtered, 9) still resolves to the primary constructor because its second argument is an
     * Int.
     */
    constructor(c: Any?, d: Any?, b: Int, a: Int) : this(c, b, d, a)

    /**
     * 按任务类型执行对应操作。
     */
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any a outside 3 to 14 falls to the else branch. Each cast throws ClassCastException if c
        // or d does not match the type the chosen case expects.
        when (a) {
            3 -> {
                val data = c as android.content.Context
                val opCode = b
                val param1 = d as CharSequence
                ToastUtils.showToastWithCallback(data, param1, opCode, null)
                return
            }
            4 -> {
                val data = c as GalleryPreviewController
                val opCode = b
                val param1 = d as androidx.window.area.a_2
                // A stale token means a newer request has superseded this one, so the payload is
                // skipped without running.
                if (data.isStale(opCode)) return
                param1.run()
                return
            }
            5 -> {
                val data = c as CameraCaptureActivity
                val opCode = b
                val param1 = d as ByteArray
                data.handleCapturedBytes(opCode, param1)
                return
            }
            6 -> {
                val data = c as ImportResultCallback
                val opCode = b
                val param1 = d as Exception
                val activity = data.activity
                // Progress is cleared before the toast for both DNG and JPEG failures. The toast
                // text embeds the exception message, which can be null.
                CameraCaptureActivity.clearImportProgress(activity, opCode)
                ToastUtils.showToast(activity, activity.getString(R.string.album_import_dng_failed, param1.message), 1)
                return
            }
            7 -> {
                val data = c as ImportResultCallback
                val opCode = b
                val param1 = d as Exception
                val activity = data.activity
                CameraCaptureActivity.clearImportProgress(activity, opCode)
                ToastUtils.showToast(activity, activity.getString(R.string.album_import_jpeg_failed, param1.message), 1)
                return
            }
            8 -> {
                val data = c as CapturedImageListActivity
                val opCode = b
                val param1 = d as List<PolaroidRecord>
                // Results from an older generation, or results that arrive after the activity is
                // finishing or destroyed, are discarded without touching the list.
                if (opCode != data.activityGeneration || data.isDestroyed || data.isFinishing) {
                    return
                }

                data.initialLoadInProgress = false
                data.reloadPending = false
                // The scroll anchor is captured before allRecords is replaced, and it is passed
                // with the new list to applyRecords.
                val anchor = if (data.recordsInitialized) data.captureScroll() else null
                val isInitialBind = !data.recordsInitialized || data.visibleRecords.isEmpty()
                data.findViewById<View>(R.id.iv_loading).visibility = View.GONE
                val current = data.allRecords
                // For example, if the current list has id 7 modified at 100 and the new list has
                // id 7 at 120, id 7 counts as changed and its registry work is cancelled. An id
                // missing from the current list maps to null and counts as unchanged.
                val currentById = current.associate { it.id to it.modifiedAtMillis }
                val changedIds = param1.filter { record ->
                    currentById[record.id]?.let { it != record.modifiedAtMillis } ?: false
                }
                changedIds.forEach { record ->
                    LumaUtils.getRegistryForContext(data).cancelForRecord(record.id)
                }
                // allRecords is changed in place rather than reassigned, so anything holding the
                // same list sees the new contents.
                current.clear()
                current.addAll(param1)
                data.applyRecords(anchor, isInitialBind)
                return
            }
            9 -> {
                val data = c as PolaroidPhotoPreviewActivity
                val opCode = b
                val param1 = d as List<PolaroidRecord>
                data.onRecordsLoaded(opCode, param1)
                return
            }
            10 -> {
                val data = c as PolaroidPhotoPreviewActivity
                val opCode = b
                val param1 = d as String
                try {
                    // A null recordStore throws here and is caught below like any other load
                    // failure.
                    val records = data.recordStore!!.listAccountRecords()
                    val filtered = records.filter {
                        // "__all__" keeps every record. Otherwise a null or empty camera category
                        // is compared as "__unknown__", so records without a category can still be
                        // selected as their own group.
                        val selectedCamera = if ("__all__" == param1) true else {
                            var recordCamera = it.cameraCategory
                            if (recordCamera == null || recordCamera.length == 0) {
                                recordCamera = "__unknown__"
                            }
                            TextUtils.equals(param1, recordCamera)
                        }
                        selectedCamera
                    }.sortedWith(KeyedComparator(3))
                    // The filtered and sorted list goes back to the main thread as task 9 with the
                    // same token, where onRecordsLoaded receives it.
                    ThreadPools.postToMain(c_2(data, opCode, filtered, 9))
                } catch (e: Exception) {
                    Logger.error("PolaroidPhotoPreview", "reloadRecords failed.", e)
                    // On failure, a different runnable is posted with the same activity and token
                    // instead of a record list.
                    ThreadPools.postToMain(androidx.core.content.res.a_2(data, opCode, 6))
                }
                return
            }
            11 -> {
                val data = c as String
                val opCode = b
                val param1 = d as FloatArray
                // The renderer is initialized before the LUT texture is requested with the string
                // key c, the float data and the integer b.
                BitmapTextureCache.initRenderer()
                BitmapTextureCache.getLutTexture(data, param1, opCode)
                return
            }
            12 -> {
                val data = c as RetroSparkleOverlayView
                val opCode = b
                val param1 = d as LinkedHashMap<Int, Bitmap>
                // When the view is inactive or a newer generation has started, the incoming
                // bitmaps are recycled because nothing else will take them.
                if (!data.active || opCode != data.generation) {
                    param1.values.forEach { it.recycle() }
                    return
                }

                // The previous bitmaps are recycled before the reference is replaced. From here
                // on, the view owns param1.
                data.bitmaps.values.forEach { it.recycle() }
                data.bitmaps = param1
                // Frame times and the start time are reset before playing is set, so animation
                // timing starts from this load.
                data.resetFrameTimes()
                data.startTimeMs = SystemClock.uptimeMillis()
                data.playing = true
                data.visibility = View.VISIBLE
                data.invalidate()
                if (data.shouldAnimate()) {
                    data.postOnAnimation(data.frameRunnable)
                }
                return
            }
            13 -> {
                val data = c as PreviewPageHolder
                val opCode = b
                val param1 = d as PhotoAsset
                // The pending timeout is cleared first, even when the request no longer matches.
                data.timeoutRunnable = null
                if (!data.matchesRequest(param1, opCode, false)) return
                val state = data.stateHolder
                val target = state.target as ImageQuality
                // The progress bar is shown only when the target quality level is 1 or lower and
                // the callback has not fired yet.
                if (target.level <= 1 && !state.callbackInvoked) {
                    data.progressBar.visibility = View.VISIBLE
                }
                return
            }
            14 -> {
                val data = c as LQAlbumListActivity
                val opCode = b
                val param1 = d as ArrayList<AlbumInfo>
                // Stale generations are dropped. Otherwise the summaries are stored and a refresh
                // is flagged rather than applied here.
                if (!data.isActiveGeneration(opCode)) return
                data.albumSummaries = param1
                data.pendingRefresh = true
                return
            }
            else -> {
                val data = c as View
                val opCode = b
                val param1 = d as TouchDelegateState
                // The task acts only if its state is still installed and slop equals b, so
                // superseded posts do nothing.
                if (!param1.installed || param1.slop != opCode) return
                // A view that is not visible loses its expanded delegate instead of keeping an
                // enlarged touch area.
                if (data.visibility != View.VISIBLE) {
                    clearTouchDelegate(param1)
                    return
                }

                val parentView = data.parent as? View ?: return
                // On a new parent, the old delegate is cleared and the parent's existing delegate
                // is remembered. On the same parent, the original is saved again only if something
                // else has replaced the expanded delegate.
                if (param1.target !== parentView) {
                    clearTouchDelegate(param1)
                    param1.originalDelegate = parentView.touchDelegate
                    param1.target = parentView
                } else if (parentView.touchDelegate !== param1.expandedDelegate) {
                    param1.originalDelegate = parentView.touchDelegate
                }

                val hitRect = android.graphics.Rect()
                data.getHitRect(hitRect)
                // For example, at density 2, 88 dp is 176 px. A 100×40 hit rect grows by 38 px per
                // side horizontally and 68 px vertically, reaching 176×176. Sides already 176 px
                // or more are not shrunk, and an odd difference loses one pixel to integer
                // division.
                val targetSize = android.util.TypedValue
                    .applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 88f, data.resources.displayMetrics)
                    .toInt()
                hitRect.inset(
                    -kotlin.math.max(0, (targetSize - hitRect.width()) / 2),
                    -kotlin.math.max(0, (targetSize - hitRect.height()) / 2),
                )
                val delegate = android.view.TouchDelegate(hitRect, data)
                param1.expandedDelegate = delegate
                // The delegate is stored in state before it is installed, so later runs can tell
                // whether the parent still holds it.
                parentView.touchDelegate = delegate
                return
            }
        }
    }

}
