/*
 * Multiplexes five camera and UI callback jobs onto one Runnable: kind picks the branch, and
 * generation, target, extra and attempt are read differently in each. Kind 0 runs a delayed
 * camera-open retry. Kind 1 handles a CameraDevice error from the state callback. Kinds 2 and 3
 * finish a DNG or JPEG album import. Every other kind decodes drawable resources into downscaled
 * bitmaps for a sparkle overlay. The camera branches compare a stored lifecycle generation with
 * the controller's current one, so callbacks from an earlier open are released or closed instead
 * of acting on the current session.
 */
package app.camera

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.widgets.RetroSparkleOverlayView
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraDevice
import android.view.TextureView
import androidx.media3.common.util.c_2
import app.camera3.CameraErrorTask
import app.camera3.ImportResultCallback
import app.util.Logger
import app.util.ThreadPools
import app.util.ToastUtils
import kotlin.math.roundToInt

class CameraCallbackTask(
    val generation: Int,
    val target: Any?,
    val extra: Any?,
    val attempt: Int,
    val kind: Int,
) : Runnable {

    /**
     * Only the bitmap branch has a typed constructor: requestId goes into generation, ids into
     * target and maxSize into attempt, and kind is fixed at 4, which, like any kind outside 0..3,
     * reaches the else branch.
     */
    constructor(
        ids: List<Int>,
        requestId: Int,
        view: RetroSparkleOverlayView,
        maxSize: Int,
    ) : this(requestId, ids, view, maxSize, 4)

    override fun run() {
        when (kind) {
            0 -> {
                val controller: CameraController = target as CameraController
                val textureView: TextureView = extra as TextureView
                // In this branch generation holds the retry attempt and attempt holds the
                // lifecycle generation, the reverse of what the names suggest.
                val retryAttempt: Int = generation
                val lifecycleGeneration: Int = attempt
                val lifecycleCurrent: Boolean = controller.isState(lifecycleGeneration)
                // A retry runs only if the lifecycle is current, the controller is not closing,
                // the same TextureView is still attached and available, and the attempt is 1 to 5;
                // attempt 6, or a view that has been replaced, takes the cancel path.
                if (lifecycleCurrent && !controller.closing && controller.textureView === textureView &&
                    textureView.isAvailable && retryAttempt in 1..5
                ) {
                    Logger.info("CameraManagerHelper", "openCamera: execute retry attempt=$retryAttempt, lifecycleGeneration=$lifecycleGeneration")
                    controller.openCamera(textureView, lifecycleGeneration)
                } else {
                    Logger.info("CameraManagerHelper", "openCamera: cancel stale retry attempt=$retryAttempt, lifecycleGeneration=$lifecycleGeneration")
                    // A cancelled retry releases the recovery callback held for its lifecycle
                    // generation, tagged validation_failed.
                    controller.settings.releaseRecoveryCallback(lifecycleGeneration, "validation_failed")
                }
            }
            1 -> {
                val callback: CameraStateListener = target as CameraStateListener
                val device: CameraDevice = extra as CameraDevice
                val errorCode: Int = attempt
                val callbackGeneration: Int = generation
                val controller: CameraController = callback.session
                val lifecycleCurrent: Boolean = controller.isState(callbackGeneration)
                // Only max-cameras-in-use and device errors count as recoverable; camera-in-use,
                // disabled, service and unknown codes do not.
                val recoverable: Boolean = errorCode == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ||
                    errorCode == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE
                val textureView: TextureView? = controller.textureView
                val errorName: String = when (errorCode) {
                    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "ERROR_CAMERA_IN_USE"
                    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "ERROR_MAX_CAMERAS_IN_USE"
                    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "ERROR_CAMERA_DISABLED"
                    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE -> "ERROR_CAMERA_DEVICE"
                    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "ERROR_CAMERA_SERVICE"
                    else -> "UNKNOWN"
                }

                Logger.error(
                    "CameraManagerHelper",
                    "stateCallback.onError: callbackCameraId=${device.id}, error=$errorCode, errorName=$errorName, " +
                            "recoverable=$recoverable, callbackLifecycleGeneration=$callbackGeneration, " +
                            "currentLifecycleGeneration=${controller.lifecycleGeneration.get()}, lifecycleCurrent=$lifecycleCurrent, " +
                            "textureAvailable=${textureView != null && textureView.isAvailable}, " +
                            "deviceRecoveryAttempts=${controller.deviceRecoveryCounter.get()}, ${controller.describeState()}"
                )

                // A callback from an earlier open only clears cameraOpening on the current
                // controller; its own device is bound as closing under its own generation and then
                // closed.
                if (!lifecycleCurrent) {
                    controller.cameraOpening = false
                    controller.settings.releasePendingCallback(callbackGeneration, "stale_callback")
                    CameraController.bindClosingDevice(controller, device, callbackGeneration, "stale_onError_$errorCode")
                    device.close()
                    return
                }

                controller.cameraOpening = false
                // Unknown codes share the device_error tag with ERROR_CAMERA_DEVICE, while the log
                // above still tells them apart as UNKNOWN.
                controller.settings.releasePendingCallback(
                    callbackGeneration,
                    when (errorCode) {
                        CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> "device_in_use"
                        CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> "max_cameras_in_use"
                        CameraDevice.StateCallback.ERROR_CAMERA_DISABLED -> "camera_disabled"
                        CameraDevice.StateCallback.ERROR_CAMERA_SERVICE -> "service_error"
                        else -> "device_error"
                    }
                )
                // The failing device is stored on the controller before any of the three paths
                // below runs.
                controller.cameraDevice = device
                // While closing, the lifecycle generation is incremented before the terminal
                // close, and no reopen is attempted from here.
                if (controller.closing) {
                    controller.lifecycleGeneration.incrementAndGet()
                    Logger.info("CameraManagerHelper", "handlePausedCameraError: defer reopen until resume, error=$errorCode")
                    controller.closeCameraTerminal()
                    controller.finishToggleCamera("device_error_$errorCode")
                } else if (recoverable && textureView != null) {
                    // A recoverable error with a TextureView still present reopens the preview
                    // instead of closing for good.
                    controller.reopenPreviewAfterSessionFailure(textureView, "camera_device_error_$errorCode", false, true)
                } else {
                    // Non-recoverable errors, and recoverable ones with no TextureView, close
                    // terminally; an error is shown on the UI thread only if the capture activity
                    // is still referenced.
                    controller.lifecycleGeneration.incrementAndGet()
                    controller.closeCameraTerminal()
                    controller.finishToggleCamera("device_error_$errorCode")
                    val activity: CameraCaptureActivity? = controller.activity2
                    if (activity != null) {
                        activity.runOnUiThread(CameraErrorTask(activity, 3, "Camera device error: $errorCode", 0))
                    }
                }
            }
            2 -> {
                val callback: ImportResultCallback = target as ImportResultCallback
                val message: String? = extra as String?
                val requestedGeneration: Int = attempt
                val callbackGeneration: Int = generation
                val activity = callback.activity
                // Kinds 2 and 3 differ only in the toast string: both record the callback
                // generation and dismiss the progress dialog every time, but the toast and result
                // appear only if requestedGeneration is still the active import.
                CameraCaptureActivity.recordImportAttempt(activity, callbackGeneration)
                activity.importProgress.dismiss()
                if (activity.isActiveImport(requestedGeneration)) {
                    ToastUtils.showToastResource(activity, R.string.album_import_dng_done)
                    if (message != null) activity.showImportResult(requestedGeneration, 1, message)
                }
            }
            3 -> {
                val callback: ImportResultCallback = target as ImportResultCallback
                val message: String? = extra as String?
                val requestedGeneration: Int = attempt
                val callbackGeneration: Int = generation
                val activity = callback.activity
                CameraCaptureActivity.recordImportAttempt(activity, callbackGeneration)
                activity.importProgress.dismiss()
                if (activity.isActiveImport(requestedGeneration)) {
                    ToastUtils.showToastResource(activity, R.string.album_import_jpeg_done)
                    if (message != null) activity.showImportResult(requestedGeneration, 1, message)
                }
            }
            else -> {
                val ids: List<Int> = target as List<Int>
                val view: RetroSparkleOverlayView = extra as RetroSparkleOverlayView
                val requestId: Int = generation
                val maxSize: Int = attempt
                // LinkedHashMap keeps the bitmaps in the order of ids for the main-thread handoff.
                val loaded = LinkedHashMap<Int, Bitmap>()
                for (imageId in ids) {
                    // The overlay's generation is checked again before each image; once it changes
                    // the loop stops, and bitmaps decoded so far are still posted under the old
                    // requestId.
                    if (requestId != view.generation) break
                    // The first decode reads only the image bounds into options, so no pixels are
                    // allocated.
                    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeResource(view.resources, imageId, options)
                    // Largest power-of-two sample size that keeps the decoded image at least maxSize
                    var sampleSize = 1
                    val maxDim = maxOf(options.outWidth, options.outHeight)
                    // For example, a 4000 px edge with maxSize 900: 4000/2=2000 and 4000/4=1000
                    // pass, 4000/8=500 fails, so sampleSize is 4 and the decode is about 1000 px;
                    // unreadable bounds leave sampleSize at 1.
                    while (maxDim / (sampleSize * 2) >= maxSize) sampleSize *= 2
                    // A resource that fails to decode is skipped and gets no entry in the map.
                    val decoded = BitmapFactory.decodeResource(
                        view.resources, imageId, BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    ) ?: continue
                    val decodedMax = maxOf(decoded.width, decoded.height)
                    val display = if (decodedMax <= maxSize) decoded else {
                        // In the example above, 1000 px scaled by 900/1000 becomes 900 px, and a
                        // 500 px edge becomes 450; each edge is kept at 1 px or more.
                        val factor = maxSize.toFloat() / decodedMax
                        // createScaledBitmap may return the source itself, so the original is
                        // recycled only when a new bitmap was made.
                        Bitmap.createScaledBitmap(
                            decoded,
                            (decoded.width * factor).roundToInt().coerceAtLeast(1),
                            (decoded.height * factor).roundToInt().coerceAtLeast(1),
                            true,
                        ).also { if (it !== decoded) decoded.recycle() }
                    }
                    if (display != null) loaded[imageId] = display
                }
                // The map and requestId go to the main thread even when the map is partial or
                // empty.
                ThreadPools.postToMain(c_2(view, requestId, loaded, 12))
            }
        }
    }
}
