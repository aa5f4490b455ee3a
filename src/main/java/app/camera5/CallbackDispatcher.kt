/*
 * Turns many unrelated callbacks into one Function1 class: each instance stores a selector, and
 * invoke runs the branch for that selector, casting the stored receiver and the single argument to
 * the types that branch needs. The two secondary constructors fill in the reference metadata, one
 * for selection toggles on the album activities and one for the failure recorder or the HTTPS
 * download. Since every cast depends on the selector, pairing a selector with a receiver or
 * argument of another type fails with ClassCastException. Results vary by branch: Unit, a Float
 * width, a String, a vision result or a byte array.
 */
package app.camera5

import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.albumimport.AlbumImportPhotoPreviewActivity
import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import androidx.recyclerview.widget.GridLayoutManager
import android.view.MotionEvent
import pelnerex.gallery.JpegValidator
import app.album2.PhotoAsset
import app.album2.SelectResult
import app.album2.SelectionSnapshot
import app.camera3.CameraModeListener
import diagnostics.Tracer
import app.gesture.model.AnalysisCoordinateSpace
import app.gesture.model.ErrorCode2
import app.gesture.model.Success
import app.gesture.model.VisionException
import app.gesture.model.VisionFrame
import app.gesture.model.VisionObservation
import app.onboarding.EventAttributeSupplier
import app.util.ToastUtils
import app.vision.StarCollageVision
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * 按 selector 分派到对应目标的单参数函数引用.
 */
class CallbackDispatcher @JvmOverloads constructor(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val selector: Int,
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * Any selector not matched below, including negative values and values above 12, falls through
     * to the touch-forwarding branch at the end.
     */
    override fun invoke(p1: Any?): Any? = when (selector) {
        // 记录 camera.default_filter 的失败错误码.
        0 -> { (p1 as String).let { errorCode ->
            Tracer.begin(CameraModeConfig.modeConfig, EventAttributeSupplier(12)).fail(errorCode)
            // Returns Unit explicitly so this branch's value matches the Unit-returning reference
            // it stands for.
            Unit
        } }
        // Both measuring selectors return the width of the given text as a Float, measured by the
        // receiver Paint.
        1 -> (receiver as android.graphics.Paint).measureText(p1 as String)
        2 -> (receiver as android.graphics.Paint).measureText(p1 as String)
        // Returns the entry-name part of the resource id passed as argument, looked up on the
        // receiver Resources.
        3 -> (receiver as android.content.res.Resources).getResourceEntryName(p1 as Int)
        4 -> { (p1 as SelectionSnapshot).let { snapshot ->
            val activity = receiver as AlbumImportPhotoPreviewActivity
            // The preview's related assets are updated first, then the selection bar, and only
            // then is the result returned.
            activity.previewController?.relatedAssets?.value = snapshot
            activity.selectionBar.setSelectedAssets(snapshot.selected)
            activity.returnResult(false)
        } }
        5 -> { (p1 as PhotoAsset).let { photo ->
            val activity = receiver as AlbumImportPhotoPreviewActivity
            // When the toggle hits the selection limit, nothing is added and the user only sees
            // the max-selection toast.
            if (activity.selectionState.toggleSelection(photo) == SelectResult.LIMIT_REACHED) {
                ToastUtils.showToast(activity, activity.getString(R.string.album_import_max_selection), 0)
            }
        } }
        6 -> { (p1 as PhotoAsset).let { photo ->
            val activity = receiver as LQAlbumListActivity
            if (activity.selectionState.toggleSelection(photo) == SelectResult.LIMIT_REACHED) {
                ToastUtils.showToast(activity, activity.getString(R.string.album_import_max_selection), 0)
            }
        } }
        7 -> { (p1 as PhotoAsset).let { photo ->
            val selectionState = (receiver as LQAlbumListActivity).selectionState
            // Removes by asset id, and notifies listeners only when an entry was actually present,
            // so removing an unselected photo triggers no refresh.
            if (selectionState.selectedAssets.remove(photo.id) != null) {
                selectionState.notifyListeners()
            }
        } }
        8 -> { (p1 as Float).let { fraction ->
            (receiver as LQAlbumListActivity).handleFastScrollProgress(fraction)
        } }
        9 -> { (p1 as Int).let { relative ->
            val activity = receiver as LQAlbumListActivity
            // Ignored outside album mode or with no assets, and also when the layout manager is
            // not a grid.
            if (activity.albumMode && activity.assets.isNotEmpty()) {
                val layoutManager = activity.recyclerView.layoutManager
                val grid = layoutManager as? GridLayoutManager
                if (grid != null) {
                    val first = grid.findFirstVisibleItemPosition().coerceAtLeast(0)
                    // Visible positions can be negative when nothing is shown, so first is clamped
                    // to 0 and last to at least first.
                    val last = grid.findLastVisibleItemPosition().coerceAtLeast(first)
                    val firstRow = first / 3
                    // Rows are counted as position / 3, and one step is the number of visible
                    // rows. Example: first=7, last=20 gives firstRow 2 and step 6-2+1=5.
                    val step = ((last / 3) - firstRow + 1).coerceAtLeast(1)
                    val maxRow = if (activity.assets.size > 0) (activity.assets.size - 1) / 3 else 0
                    // Continuing the example with relative=1 and 50 assets: maxRow=(50-1)/3=16,
                    // target=2+5=7, fraction=7/16=0.4375. Negative relative scrolls back and is
                    // clamped at row 0.
                    val target = (firstRow + relative * step).coerceIn(0, maxRow)
                    // A single-row grid maps to fraction 0 to avoid dividing by zero.
                    val fraction = if (maxRow == 0) 0f else target.toFloat() / maxRow.toFloat()
                    activity.handleFastScrollProgress(fraction)
                }
            }
        } }
        10 -> { (p1 as SelectionSnapshot).let { snapshot ->
            val activity = receiver as LQAlbumListActivity
            val adapter = activity.gridAdapter
            if (adapter != null) {
                val selectedIds = adapter.selectedIds
                // The adapter's selected ids are replaced wholesale by the snapshot's ids, then
                // the whole grid is redrawn.
                selectedIds.clear()
                selectedIds.addAll(snapshot.selected.map { it.id })
                adapter.notifyDataSetChanged()
            }
            // The bottom bar is refreshed even when there is no grid adapter.
            activity.refreshBottomBar()
        } }
        11 -> { (p1 as VisionFrame).let { frame ->
            val vision = receiver as StarCollageVision
            // Only the read of the session is held under the vision lock; detection runs outside
            // it.
            val runtime = synchronized(vision.lock) {
                vision.session
            }
            runtime?.let { session ->
                val hands = session.hand?.let { tracker -> runCatching { tracker.detect(frame) } }
                val faces = session.face?.let { detector -> runCatching { detector.detect(frame) } }
                // One success is enough: the failed or absent detector contributes an empty list.
                // Example: hands succeed and faces throw, giving an observation with hands and no
                // faces.
                if (hands?.isSuccess == true || faces?.isSuccess == true) {
                    val coordinateSpace =
                        AnalysisCoordinateSpace.ORIENTED_UNMIRRORED_ANALYSIS_NORMALIZED
                    Success(
                        VisionObservation(
                            frame.timestamp,
                            frame.frameDuration,
                            hands?.getOrNull().orEmpty(),
                            faces?.getOrNull().orEmpty(),
                        ),
                    )
                } else {
                    // When neither succeeds, the hand error is rethrown first, then the face
                    // error, and only with both detectors absent a NOT_PREPARED exception.
                    throw (hands?.exceptionOrNull()
                        ?: faces?.exceptionOrNull()
                        ?: VisionException(
                            ErrorCode2.NOT_PREPARED,
                            "StarCollageVision has no active runtime.",
                            null,
                        ))
                }
            } ?: throw VisionException(
                ErrorCode2.NOT_PREPARED,
                "StarCollageVision runtimes are unavailable.",
                null,
            )
        } }
        12 -> { (p1 as String).let { url ->
            val uri = runCatching { URI(url) }.getOrNull()
            val host = uri?.host
            // Rejects anything that does not parse as a URI, is not https, or has no or a blank
            // host, before any connection is opened.
            if (!uri?.scheme.equals("https", ignoreCase = true) || host == null || host.isBlank()) {
                throw IllegalArgumentException("original_non_https")
            }
            val connection = URL(url).openConnection() as HttpURLConnection
            // With redirects off, a 3xx reply keeps its own status and fails the 200 check below.
            connection.instanceFollowRedirects = false
            // Timeouts are in milliseconds: 15 s to connect, 20 s for each read.
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            try {
                if (connection.responseCode != 200) {
                    throw IllegalArgumentException("original_http_failed")
                }
                // 原图上限 20 MiB
                if (connection.contentLengthLong > 20971520L) {
                    throw IllegalArgumentException("original_size_invalid")
                }
                val output = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Checks before writing, so the buffer never grows past the cap even
                        // without a length header.
                        if (output.size() + read > 20971520) {
                            throw IllegalArgumentException("original_size_invalid")
                        }
                        output.write(buffer, 0, read)
                    }
                }
                // The collected bytes go through JpegValidator.checkSize before being returned.
                output.toByteArray().also { JpegValidator.checkSize(it) }
            } finally {
                // Disconnects on every path, including each rejection thrown above.
                connection.disconnect()
            }
        } }
        else -> { (receiver as CameraModeListener).activity
            .dispatchPreviewTouch(p1 as MotionEvent)
            // Forwards the event to the listener's activity and returns Unit.
            Unit
        }
    }
    /**
     * Metadata for toggleSelection references: selector 6 names LQAlbumListActivity as owner and
     * every other selector names the preview activity. invoke still dispatches only on the
     * selector.
     */
    constructor(
        receiver: Any?,
        selector: Int,
    ) : this(
        1,
        receiver,
        if (selector == 6) {
            LQAlbumListActivity::class.java
        } else {
            AlbumImportPhotoPreviewActivity::class.java
        },
        "toggleSelection",
        "toggleSelection(Lai/ellalin/lumaq/albumimport/LQPhotoAsset;)V",
        0,
        selector,
    )

    /**
     * Selector 12 describes the download on JpegValidator. Any other selector describes
     * recordFailure with CameraModeConfig as receiver, which branch 0 does not read.
     */
    constructor(selector: Int) : this(
        1,
        when (selector) {
            12 -> JpegValidator
            else -> CameraModeConfig
        },
        when (selector) {
            12 -> JpegValidator::class.java
            else -> CameraModeConfig::class.java
        },
        when (selector) {
            12 -> "downloadHttps"
            else -> "recordFailure"
        },
        when (selector) {
            12 -> "downloadHttps(Ljava/lang/String;)[B"
            else -> "recordFailure(Ljava/lang/String;)V"
        },
        0,
        selector,
    )
}
