/*
 * Lets one object, target, serve as many kinds of callback. Each method casts target to the type
 * it works with and then forwards to it or acts on its state. Where one interface serves two
 * screens (onActivityResult, onApplyWindowInsets and invoke), kind chooses which type target is
 * treated as. target and kind are fixed at construction, and there is no other shared state.
 * Outside onMessage, which turns any thrown error into an error reply, a target of another type
 * ends in ClassCastException. writeExrFile writes target, a Bitmap, to disk as an EXR image made
 * of a header, an offset table and one block per row.
 */
package androidx.core.view.inputmethod

import ai.ellalin.lumaq.CapturedImageListActivity
import ai.ellalin.lumaq.MainActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedActivity
import ai.ellalin.lumaq.PolaroidRecentlyDeletedPreviewActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQGuestSettingsActivity
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import app.camera.session.CreativeOutcome
import app.camera.session.CreativeStrategyManager
import app.camera.session.FailedOutcome
import app.camera2.CaptureException
import app.camera3.CapturedRecordCallback
import app.filter.ExrEncoding
import app.filter.PolaroidRecord
import app.lumaq.support.LumaUtils
import app.filter.PhotoDisplayRequest
import app.filter.ImageKind
import app.analytics.AnalyticsTracker
import app.analytics.AnalyticsEvent
import app.gesture.CarouselCallback
import app.image.ImageDispatchFunction
import app.image.NativeBridgeHandler
import app.onboarding.AlignmentBackend
import app.palette.PostcardPaletteController
import app.postcard.CallbackDispatcher
import app.relight.QrCameraView
import app.relight.debug.CameraApiClients
import channels.MessageListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class TaggedCallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : MessageListener,
    OnSuccessListener<Any?>,
    OnFailureListener,
    CarouselCallback,
    OnApplyWindowInsetsListener,
    ActivityResultCallback<Any?>,
    (Any?, Any?) -> Unit {

    // Replies with the result, or with the error's type, text and cause.
    public override fun onMessage(message: Any?, reply: NativeBridgeHandler) {
        val wrapped: List<Any?> = try {
            // A success reply is a one-element list; every failure reply has three elements. A
            // target that is not the app host api fails the cast here and is answered as an error.
            listOf((target as AlignmentBackend).getAppSettings())
        } catch (exception: Throwable) {
            // A CaptureException supplies its own code, message and details as the three reply
            // elements.
            if (exception is CaptureException) {
                listOf(exception.code, exception.message, exception.details)
            } else {
                // Any other error is described by its class name, its toString, and its cause plus
                // full stack trace.
                listOf(
                    exception.javaClass.simpleName,
                    exception.toString(),
                    "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                )
            }
        }
        // The success path and the error path both end in this one reply.
        reply.send(wrapped)
    }

    /**
     * Delivers a creative outcome to the manager's pending freeze callback at most once. Setting
     * cancelling near the end makes any later outcome return at the first check.
     */
    fun handleResult(outcome: CreativeOutcome) {
        val manager = target as CreativeStrategyManager
        if (manager.cancelling) return
        // With no pending freeze callback the outcome is dropped, and that includes failures.
        val callback = manager.pendingFreeze ?: return
        // A failure goes to manager.fail before this method touches the timeout or the cancelling
        // flag.
        if (outcome is FailedOutcome) {
            manager.fail(outcome.error)
            return
        }

        // The timeout is cancelled and cancelling is set before the callback runs, so an outcome
        // arriving during or after the callback is ignored.
        manager.timeoutJob.cancel()
        manager.cancelling = true
        manager.pendingCallback?.finish()
        callback.onFreezeResult(outcome)
    }

    /**
     * Rejects a null or empty bitmap, or a parent directory that cannot be created, with
     * IOException before the file is opened.
     */
    @Throws(IOException::class)
    fun writeExrFile(targetFile: File) {
        val bitmaps = target as Bitmap?
        if (bitmaps == null) {
            throw IOException("bitmap is null")
        }
        val width = bitmaps.width
        val height = bitmaps.height
        if (width <= 0 || height <= 0) {
            throw IOException("invalid bitmap size: ${width}x${height}")
        }

        // A directory that already exists is accepted; the method throws only when mkdirs fails
        // for a missing one.
        val parent = targetFile.parentFile
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("Failed to create EXR parent dir: ${parent.absolutePath}")
        }

        // The header is assembled in memory first, because its byte length is needed to compute
        // every row offset.
        val headerBytes = ByteArrayOutputStream(1024).apply {
            val stream = this

            // The header opens with the format's magic number and version field.
            ExrEncoding.writeInt(stream, 20000630)
            ExrEncoding.writeInt(stream, 2)

            // Channel names are listed in the order B, G, R and end with a zero byte, and each
            // row's data follows the same order.
            val channelList = ByteArrayOutputStream().apply {
                ExrEncoding.writeString(this, "B")
                ExrEncoding.writeString(this, "G")
                ExrEncoding.writeString(this, "R")
                write(0)
            }
            ExrEncoding.writeAttribute(stream, "channels", "chlist", channelList.toByteArray())

            ExrEncoding.writeAttribute(stream, "compression", "compression", byteArrayOf(0))

            // The data window and the display window both cover the full bitmap, as built by
            // encodeBox from width and height.
            ExrEncoding.writeAttribute(stream, "dataWindow", "box2i", ExrEncoding.encodeBox(width, height))
            ExrEncoding.writeAttribute(stream, "displayWindow", "box2i", ExrEncoding.encodeBox(width, height))

            ExrEncoding.writeAttribute(stream, "lineOrder", "lineOrder", byteArrayOf(0))

            // Float attributes are stored as the float's raw bits, written through writeInt.
            val pixelAspect = ByteArrayOutputStream(4).apply {
                ExrEncoding.writeInt(this, java.lang.Float.floatToIntBits(1f))
            }.toByteArray()
            ExrEncoding.writeAttribute(stream, "pixelAspectRatio", "float", pixelAspect)

            val screenCenter = ByteArrayOutputStream(8).apply {
                ExrEncoding.writeInt(this, java.lang.Float.floatToIntBits(0f))
                ExrEncoding.writeInt(this, java.lang.Float.floatToIntBits(0f))
            }.toByteArray()
            ExrEncoding.writeAttribute(stream, "screenWindowCenter", "v2f", screenCenter)

            val screenWidth = ByteArrayOutputStream(4).apply {
                ExrEncoding.writeInt(this, java.lang.Float.floatToIntBits(1f))
            }.toByteArray()
            ExrEncoding.writeAttribute(stream, "screenWindowWidth", "float", screenWidth)

            // A zero byte closes the attribute list.
            write(0)
        }.toByteArray()

        // Three channels of two bytes each, matching the width * 2 buffer that each channel is
        // packed into.
        val bytesPerPixel = 6
        // Eight bytes is also the size of one offset-table entry, so totalHeaderBytes is the
        // header plus the offset table. In each row, the same eight bytes hold the two ints
        // written before the pixel data.
        val bytesPerScanlineHeader = 8
        val totalHeaderBytes = headerBytes.size + bytesPerScanlineHeader * height.toLong()
        // Worked example: width 100, height 50 and a header of H bytes give rows of 8 + 600 = 608
        // bytes. The first row starts at H + 400, and row y starts at H + 400 + 608y.
        val bytesPerScanline = bytesPerScanlineHeader + width * bytesPerPixel

        BufferedOutputStream(FileOutputStream(targetFile)).use { output ->
            output.write(headerBytes)

            // Offset table: one little-endian 64-bit file offset per scanline.
            repeat(height) { y ->
                val offset = totalHeaderBytes + y * bytesPerScanline.toLong()
                // Writes the offset's bytes lowest first, shifting right by 0, 8, up to 56 bits.
                repeat(8) { index ->
                    output.write(((offset ushr (index * 8)) and 0xFF).toInt())
                }
            }

            // Both buffers are allocated once and reused for every row.
            val pixels = IntArray(width)
            val scanline = ByteArray(width * 2)
            repeat(height) { y ->
                ExrEncoding.writeInt(output, y)
                // Each row block starts with its y coordinate and then its data length, width * 6
                // bytes.
                ExrEncoding.writeInt(output, width * bytesPerPixel)
                // Reads exactly one row of packed ARGB pixels into pixels.
                bitmaps.getPixels(pixels, 0, width, 0, y, width, 1)
                // Blue, green and red channels, in the order of the channel list.
                ExrEncoding.writeChannel(output, pixels, scanline, 0)
                ExrEncoding.writeChannel(output, pixels, scanline, 8)
                ExrEncoding.writeChannel(output, pixels, scanline, 16)
            }
        }
    }

    /**
     * Reads from the JSON reply whether a key event was handled, and passes that to the controller
     * behind the dispatcher.
     */
    fun handleKeyEventReply(reply: Any?) {
        val channel = target as CallbackDispatcher
        val jsonMessage = reply as JSONObject?
        val handled = try {
            // A null reply counts as not handled. getBoolean throws JSONException when the key is
            // missing or not a boolean, and the catch also turns that into false.
            if (jsonMessage == null) false else jsonMessage.getBoolean("handled")
        } catch (e: JSONException) {
            android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            false
        }

        (channel.target as PostcardPaletteController).onKeyEventHandled(handled)
    }

    /**
     * Kind 27 takes a nickname chosen in guest settings; any other kind takes QR text for the
     * relight debug import.
     */
    public override fun onActivityResult(result: Any?) {
        when (kind) {
            27 -> {
                val host = target as LumaQGuestSettingsActivity
                val callbackResult = result as ActivityResult
                // A result that is not RESULT_OK changes nothing.
                if (callbackResult.resultCode != Activity.RESULT_OK) return
                val nickname = callbackResult.data?.getStringExtra("extra_nickname")
                // The predicate trims spaces and control characters, so a nickname made only of
                // those is ignored.
                if (nickname == null || nickname.trim { it <= ' ' }.isEmpty()) return

                // The untrimmed nickname is stored on the host and copied to CameraApiClients,
                // then shown in the value view if that view exists.
                host.nickname = nickname
                if (nickname.trim { it <= ' ' }.isNotEmpty()) {
                    CameraApiClients.nickname = nickname
                }
                host.nicknameValueView?.let { it.text = host.nickname }
            }

            else -> {
                val host = target as LumaQRelightDebugImportActivity
                val callbackResult = result as ActivityResult
                if (callbackResult.resultCode != Activity.RESULT_OK) return
                val qrText = callbackResult.data?.getStringExtra("relight_debug_qr_text").orEmpty()
                // A blank QR text, or an import that is already running, drops the result.
                if (qrText.isBlank() || host.busyState.value) return

                // Busy is set before the coroutine starts, so a second result that arrives during
                // the import is dropped by the check above.
                host.busyState.value = true
                host.messageState.value = host.getString(R.string.relight_debug_import_starting)
                // lifecycleScope ties the import to the activity's lifecycle and cancels it when
                // the activity is destroyed.
                host.lifecycleScope.launch {
                    host.runDebugImport(qrText)
                }
            }
        }
    }

    public override fun onApplyWindowInsets(contentView: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            24 -> {
                val activity = target as MainActivity
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val density = activity.resources.displayMetrics.density
                // Converts 16 dp to pixels, rounding to nearest: at density 2.75, 16 * 2.75 + 0.5
                // = 44.5 becomes 44.
                val horizontalPadding = (16f * density + 0.5f).toInt()
                // The sides get 16 dp. The top gets the system-bar inset plus 8 dp (22 px at
                // density 2.75), and the bottom gets the bar inset plus 16 dp.
                contentView.setPadding(
                    horizontalPadding,
                    bars.top + (8f * density + 0.5f).toInt(),
                    horizontalPadding,
                    bars.bottom + horizontalPadding,
                )
                // The insets are returned unconsumed, so child views still receive them.
                return insets
            }

            else -> {
                // The preview screen applies the insets itself, and they are likewise passed on
                // unconsumed.
                val activity = target as PolaroidPhotoPreviewActivity
                activity.applyWindowInsets(insets)
                return insets
            }
        }
    }

    /**
     * Hands any task failure to the camera view's error reporting.
     */
    public override fun onFailure(exception: Exception) {
        (target as QrCameraView).reportError(exception)
    }

    /**
     * Passes the task result unchanged to the dispatch function.
     */
    public override fun onSuccess(response: Any?) {
        (target as ImageDispatchFunction).invoke(response)
    }

    /**
     * A tapped album cell (kind 22 in the album, 26 in recently deleted). In selection mode it
     * toggles the record's selection, otherwise it opens the record's preview.
     */
    override fun invoke(record: Any?, position: Any?) {
        val tapped = record as PolaroidRecord
        when (kind) {
            22 -> {
                val activity = target as CapturedImageListActivity
                val photoId = tapped.id
                if (activity.selectionMode) {
                    // Taps are ignored while a save is running.
                    if (activity.saveActionInProgress) return
                    // remove returns false when the id was not selected, and then the id is added,
                    // so the pair toggles the selection.
                    if (!activity.selectedRecordIds.remove(photoId)) activity.selectedRecordIds.add(photoId)
                    // The adapter gets a snapshot list rather than the live set.
                    activity.adapter.setSelectedRecords(activity.selectedRecordIds.toList(), false)
                    activity.adapter.refreshVisibleItems(activity.recyclerView)
                    activity.updateSelectAllButton()
                    activity.updateSelectionCount()
                } else {
                    AnalyticsTracker.trackWithProperties(AnalyticsEvent.ALBUM_PHOTO_CLICK, AnalyticsTracker.buildProperties("filter_id", activity.selectedFilter, "photo_id", photoId))
                    // Any earlier preview observer is unbound before a new one is registered.
                    activity.unbindObserver()
                    // The generation is read after unbinding and passed to CapturedRecordCallback
                    // along with the record.
                    val sequence = activity.observerGeneration
                    // The decor view measures 0 before its first layout, so the display size is
                    // used instead, clamped to at least 1.
                    val decor = activity.window.decorView
                    val metrics = activity.resources.displayMetrics
                    // For example, a decor view whose width is 0 on a display 1080 pixels wide
                    // gives a target width of 1080.
                    val width = if (decor.width > 0) decor.width else metrics.widthPixels.coerceAtLeast(1)
                    val height = if (decor.height > 0) decor.height else metrics.heightPixels.coerceAtLeast(1)
                    val resolved = tapped.resolveFile()
                    // Asks for a display-kind image sized to the window and mirrored as the
                    // resolved file says, under a key that includes the photo id.
                    val request = PhotoDisplayRequest(tapped.id, tapped.modifiedAtMillis, resolved.file, resolved.mirrorHorizontal, ImageKind.DISPLAY, width, height, "album-preview-launch-$photoId")
                    val launch = CapturedRecordCallback(activity, tapped, sequence)
                    // The preload handle is kept in registeredObserver, and each result is
                    // forwarded to the launch callback.
                    activity.registeredObserver = LumaUtils.getRegistryForContext(activity).preload(request) { launch(it) }
                }
            }
            else -> {
                val activity = target as PolaroidRecentlyDeletedActivity
                if (activity.selectionMode) {
                    // The same toggle as in the album, but with no save check.
                    if (!activity.selectedItems.remove(tapped.id)) activity.selectedItems.add(tapped.id)
                    activity.adapter.setSelectedRecords(activity.selectedItems.toList(), true)
                    activity.updateSelectionCount()
                    activity.updateSelectAllText()
                } else {
                    // Outside selection mode, the tapped id opens the recently deleted preview
                    // screen.
                    activity.startActivity(
                        Intent(activity, PolaroidRecentlyDeletedPreviewActivity::class.java)
                            .putExtra(PolaroidRecentlyDeletedPreviewActivity.EXTRA_INITIAL_RECORD_ID, tapped.id),
                    )
                }
            }
        }
    }
}
