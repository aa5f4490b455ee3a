package androidx.core.view.inputmethod

import ai.ellalin.lumaq.MainActivity
import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.LumaQGuestSettingsActivity
import ai.ellalin.lumaq.ui.settings.LumaQRelightDebugImportActivity
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewOutcomeReceiver
import androidx.webkit.WebViewStartUpResult
import bridge.ApiException
import bridge.HostApi
import codec.BinaryMessageHandler
import codec.Logger
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.navigation.NavigationView
import com.google.common.collect.ImmutableList
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import app.relight.debug.CameraApiClients
import app.filter.ExrEncoding
import gesture.CarouselCallback
import app.image.ImageDispatchFunction
import image.MessageReply
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Constructor
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import app.palette.PostcardPaletteController
import plugin.HostApiImpl
import app.postcard.CallbackDispatcher
import postcard.ExportTask
import app.relight.QrCameraView
import app.camera.session.CreativeOutcome
import app.camera.session.CreativeStrategyManager
import app.camera.session.FailedOutcome

/**
 * One adapter for many callback interfaces. Each callback casts target to the type it needs, and
 * where one interface serves several targets, kind picks the branch. A target of the wrong type
 * throws ClassCastException only when the callback runs.
 */
class TaggedCallbackAdapter(
    @JvmField val target: Any?,
    @JvmField val kind: Int,
) : InputConnectionCompat.OnCommitContentListener,
    DefaultTrackSelector.TrackInfo.Factory,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer,
    Consumer<Any>,
    WebViewCompat.WebViewStartUpCallback,
    SynchronizationGuard.CriticalSection<Any?>,
    AccessibilityViewCommand,
    CanvasCompat.CanvasOperation,
    ObjectConstructor<Any>,
    BinaryMessageHandler,
    OnSuccessListener<Any?>,
    OnFailureListener,
    Logger,
    CarouselCallback,
    OnApplyWindowInsetsListener,
    ActivityResultCallback<Any?>,
    ExportTask {

    // Replies with the result, or with the error's type, text and cause.
    public override fun onMessage(message: Any?, reply: MessageReply) {
        val api = target as HostApi
        val wrapped: List<Any?> = try {
            // A success reply is a one-element list; every failure reply has three elements.
            listOf((api as HostApiImpl).query())
        } catch (exception: Throwable) {
            if (exception is ApiException) {
                // An ApiException replies with three nulls instead of its details.
                listOf(null, null, null)
            } else {
                listOf(
                    exception.javaClass.simpleName,
                    exception.toString(),
                    "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception),
                )
            }
        }
        reply.send(wrapped)
    }

    public override fun accept(input: Any) {
        (target as ImmutableList.Builder<Any?>).add(input as CuesWithTiming)
    }

    public override fun handleResult(outcome: CreativeOutcome) {
        val manager = target as CreativeStrategyManager
        // Once cancelling is set, later outcomes are dropped, including one delivered from inside
        // the callback below.
        if (manager.cancelling) return
        // Nothing is delivered when no freeze is pending.
        val callback = manager.pendingFreeze ?: return
        if (outcome is FailedOutcome) {
            manager.fail(outcome.error)
            return
        }

        // The timeout is cancelled and cancelling is set before the callback runs, so a repeated
        // outcome returns at the first check.
        manager.timeoutJob.cancel()
        manager.cancelling = true
        manager.pendingCallback?.finish()
        callback.onFreezeResult(outcome)
    }

    @Throws(IOException::class)
    public override fun writeExrFile(targetFile: File) {
        val bitmaps = target as Bitmap?
        if (bitmaps == null) {
            throw IOException("bitmap is null")
        }
        val width = bitmaps.width
        val height = bitmaps.height
        // Empty bitmaps are rejected. All checks run before the file is opened, so bad input never
        // truncates an existing file.
        if (width <= 0 || height <= 0) {
            throw IOException("invalid bitmap size: ${width}x${height}")
        }

        val parent = targetFile.parentFile
        // An existing parent or one created here passes; only a failed mkdirs throws.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw IOException("Failed to create EXR parent dir: ${parent.absolutePath}")
        }

        val headerBytes = ByteArrayOutputStream(1024).apply {
            val stream = this

            ExrEncoding.writeInt(stream, 20000630)
            ExrEncoding.writeInt(stream, 2)

            val channelList = ByteArrayOutputStream().apply {
                ExrEncoding.writeString(this, "B")
                ExrEncoding.writeString(this, "G")
                ExrEncoding.writeString(this, "R")
                // A zero byte ends the channel list, just as another zero byte ends the header at
                // the close of this block.
                write(0)
            }
            ExrEncoding.writeAttribute(stream, "channels", "chlist", channelList.toByteArray())

            ExrEncoding.writeAttribute(stream, "compression", "compression", byteArrayOf(0))

            ExrEncoding.writeAttribute(stream, "dataWindow", "box2i", ExrEncoding.encodeBox(width, height))
            ExrEncoding.writeAttribute(stream, "displayWindow", "box2i", ExrEncoding.encodeBox(width, height))

            ExrEncoding.writeAttribute(stream, "lineOrder", "lineOrder", byteArrayOf(0))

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

            write(0)
        }.toByteArray()

        // Three channels of two bytes each, matching the per-channel scanline buffer of width * 2
        // bytes.
        val bytesPerPixel = 6
        // Each scanline starts with two writeInt values, the row index and its data size, and each
        // offset table entry is also 8 bytes.
        val bytesPerScanlineHeader = 8
        // Data begins after the header and the offset table, and Long keeps large images from
        // overflowing. With a 300-byte header, height 2 and width 10, rows start at 316 and 316 +
        // 68 = 384.
        val totalHeaderBytes = headerBytes.size + bytesPerScanlineHeader * height.toLong()
        val bytesPerScanline = bytesPerScanlineHeader + width * bytesPerPixel

        BufferedOutputStream(FileOutputStream(targetFile)).use { output ->
            output.write(headerBytes)

            // Offset table: one little-endian 64-bit file offset per scanline.
            repeat(height) { y ->
                val offset = totalHeaderBytes + y * bytesPerScanline.toLong()
                // Low byte first: offset 384 is written as 0x80, 0x01 and six zero bytes.
                repeat(8) { index ->
                    output.write(((offset ushr (index * 8)) and 0xFF).toInt())
                }
            }

            // Both buffers are reused for every row.
            val pixels = IntArray(width)
            val scanline = ByteArray(width * 2)
            repeat(height) { y ->
                ExrEncoding.writeInt(output, y)
                ExrEncoding.writeInt(output, width * bytesPerPixel)
                bitmaps.getPixels(pixels, 0, width, 0, y, width, 1)
                // Blue, green and red channels, in the order of the channel list.
                ExrEncoding.writeChannel(output, pixels, scanline, 0)
                ExrEncoding.writeChannel(output, pixels, scanline, 8)
                ExrEncoding.writeChannel(output, pixels, scanline, 16)
            }
        }
    }

    /**
     * Kind 14 holds a Constructor; every other kind holds a Class.
     */
    public override fun construct(): Any = when (kind) {
        14 -> ConstructorConstructor.s(target as Constructor<*>)
        else -> ConstructorConstructor.e(target as Class<*>)
    }

    public override fun consume(pts: Long, sample: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, pts, sample)
    }

    public override fun create(
        targetOverrides: Int,
        group: TrackGroup,
        tracks: IntArray,
    ): List<DefaultTrackSelector.TrackInfo> =
        DefaultTrackSelector.b(
            target as DefaultTrackSelector.Parameters,
            targetOverrides,
            group,
            tracks
        )

    public override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        val factory = target as RandomTrackSelection.Factory
        return RandomTrackSelection.Factory.a(factory, definition)
    }

    /**
     * Kind 8 cleans the event store, kind 9 loads client metrics, and any other kind runs the work
     * initializer.
     */
    public override fun execute(): Any? = when (kind) {
        8 -> (target as EventStore).cleanUp()
        9 -> (target as ClientHealthMetricsStore).loadClientMetrics()
        else -> WorkInitializer.a(target as WorkInitializer)
    }

    public override fun handleKeyEventReply(reply: Any?) {
        val channel = target as CallbackDispatcher
        val jsonMessage = reply as JSONObject?
        val handled = try {
            // A null reply, a missing handled key or a value org.json cannot read as a boolean all
            // count as not handled.
            if (jsonMessage == null) false else jsonMessage.getBoolean("handled")
        } catch (e: JSONException) {
            android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            false
        }

        (channel.target as PostcardPaletteController).onKeyEventHandled(handled)
    }

    public override fun onActivityResult(result: Any?) {
        when (kind) {
            27 -> {
                val host = target as LumaQGuestSettingsActivity
                val callbackResult = result as ActivityResult
                if (callbackResult.resultCode != Activity.RESULT_OK) return
                val nickname = callbackResult.data?.getStringExtra("extra_nickname")
                // The nickname must contain something besides spaces and control characters, which
                // are the characters this trim removes.
                if (nickname == null || nickname.trim { it <= ' ' }.isEmpty()) return

                host.nickname = nickname
                if (nickname.trim { it <= ' ' }.isNotEmpty()) {
                    CameraApiClients.nickname = nickname
                }
                host.nicknameView?.let { it.text = host.nickname }
            }

            else -> {
                val host = target as LumaQRelightDebugImportActivity
                val callbackResult = result as ActivityResult
                if (callbackResult.resultCode != Activity.RESULT_OK) return
                val qrText = callbackResult.data?.getStringExtra("relight_debug_qr_text").orEmpty()
                // A scan that arrives while an import is busy is ignored.
                if (qrText.isBlank() || host.busyState.value) return

                // Busy is set before the import is launched, so a second result in the meantime is
                // refused.
                host.busyState.value = true
                host.messageState.value = host.getString(R.string.relight_debug_import_starting)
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
                // Rounds dp to pixels: at density 1.3, 16 dp gives 21 px and 8 dp gives 10 px.
                val horizontalPadding = (16f * density + 0.5f).toInt()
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
                val activity = target as PolaroidPhotoPreviewActivity
                activity.applyWindowInsets(insets)
                return insets
            }
        }
    }

    public override fun onCommitContent(
        inputContentInfo: InputContentInfoCompat,
        flags: Int,
        opts: Bundle?,
    ): Boolean = InputConnectionCompat.a(
        target as View,
        inputContentInfo,
        flags,
        opts,
    )

    public override fun onFailure(exception: Exception) {
        (target as QrCameraView).reportError(exception)
    }

    public override fun onSuccess(result: WebViewStartUpResult) {
        (target as WebViewOutcomeReceiver).onResult(result)
    }

    public override fun perform(view: View, args: AccessibilityViewCommand.CommandArguments?): Boolean =
        BottomSheetDragHandleView.a(target as BottomSheetDragHandleView, view, args)

    /**
     * The parameter shadows the property, so the view is this.target. Kind 12 holds a
     * MaskableFrameLayout, and any other kind holds a NavigationView.
     */
    public override fun run(target: Canvas) {
        when (kind) {
            12 -> MaskableFrameLayout.b(this.target as MaskableFrameLayout, target)
            else -> NavigationView.a(this.target as NavigationView, target)
        }
    }

    /**
     * Maps a time in microseconds to the FLAC sample number used as the search target.
     */
    public override fun timeUsToTargetTime(timeUs: Long): Long =
        (target as FlacStreamMetadata).getSampleNumber(timeUs)

    public override fun onSuccess(response: Any?) {
        (target as ImageDispatchFunction).invoke(response)
    }
}
