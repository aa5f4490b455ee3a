/*
 * Shows a back-camera preview in a TextureView and decodes QR codes from camera frames with ML
 * Kit. start() creates a background handler thread and opens the camera once the texture surface
 * exists, either immediately or later from onSurfaceTextureAvailable. Opening leads to
 * startPreview, which builds an ImageReader and a capture session that feeds both the preview and
 * the reader. Frames are decoded one at a time, guarded by the processing flag, and results reach
 * onQrCode unless paused. stop() closes the session, device and reader and quits the thread; it
 * also runs when the surface is destroyed.
 */
package app.relight

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import app.consent.ConsentGate
import app.util.Logger
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean

class QrCameraView(
    context: Context,
    val onQrCode: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
) : FrameLayout(context), TextureView.SurfaceTextureListener {
    init {
        // Runs before the fields below are initialized, because Kotlin runs init blocks and
        // property initializers in declaration order.
        ConsentGate.requireConsent("RelightDebugQrCameraView")
    }

    internal val textureView = TextureView(context)
    /**
     * The non-null assertion makes construction fail if the camera service is unavailable.
     */
    internal val cameraManager = context.getSystemService(CameraManager::class.java)!!
    internal val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )
    /**
     * Set on the camera thread when a decode starts and cleared when the scan task completes, so
     * an atomic flag is used across threads.
     */
    internal val processing = AtomicBoolean(false)
    private var cameraThread: HandlerThread? = null
    internal var cameraHandler: Handler? = null
    internal var cameraDevice: CameraDevice? = null
    internal var captureSession: CameraCaptureSession? = null
    internal var imageReader: ImageReader? = null
    /**
     * Lets start() run once and lets late camera callbacks detect that stop() has run.
     */
    internal var started = false
    /**
     * Pausing only suppresses results and errors; the camera keeps running, and frames are closed
     * without being decoded.
     */
    var paused = false

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.surfaceTextureListener = this
    }

    fun start() {
        // A second start() call is a no-op until stop() resets the flag.
        if (started) {
            return
        }
        started = true
        paused = false
        cameraThread = HandlerThread("RelightDebugQrCamera").also { it.start() }
        // Camera state callbacks, the image listener and the repeating request all run on this
        // thread's looper.
        cameraHandler = Handler(requireNotNull(cameraThread).looper)
        // If the surface is not ready yet, onSurfaceTextureAvailable opens the camera later.
        if (textureView.isAvailable) {
            openBackCamera()
        }
    }

    /**
     * Can be called repeatedly; each close is wrapped so one failure does not skip closing the
     * rest.
     */
    fun stop() {
        started = false
        // Clears the flag so a fresh start() is not blocked by a scan that was in flight.
        processing.set(false)
        runCatching { captureSession?.close() }
        runCatching { cameraDevice?.close() }
        runCatching { imageReader?.close() }
        captureSession = null
        cameraDevice = null
        imageReader = null
        cameraThread?.quitSafely()
        cameraThread = null
        cameraHandler = null
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openBackCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        stop()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    private fun openBackCamera() {
        // Guards against opening twice, since both start() and onSurfaceTextureAvailable can reach
        // here.
        if (!started || cameraDevice != null) {
            return
        }
        runCatching {
            val manager = cameraManager
            // Takes the first camera whose lens faces back; if none does, it throws, and the
            // onFailure handler reports it.
            val cameraId = manager.cameraIdList.firstOrNull { id ->
                manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: throw IllegalStateException("设备没有后置相机")
            // A synchronous failure here, such as a missing camera permission, is also caught by
            // runCatching and reported.
            manager.openCamera(
                cameraId,
                object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        // stop() may have run while the camera was opening, so a late device is
                        // closed instead of kept.
                        if (!started) {
                            camera.close()
                            return
                        }
                        cameraDevice = camera
                        startPreview()
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                        // Clearing the field lets a later openBackCamera call pass its guard.
                        cameraDevice = null
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        camera.close()
                        cameraDevice = null
                        // The camera2 error code is included in the message.
                        reportError(IllegalStateException("QR camera open failed: $error"))
                    }
                },
                cameraHandler,
            )
        }.onFailure { throwable ->
            reportError(throwable)
        }
    }

    private fun startPreview() {
        // The analysis frames use a fixed 640x480 size, while the preview buffer follows the view
        // size.
        val size = Size(640, 480)
        // At most two images can be held; acquireLatestImage drops older frames, and every
        // acquired image is closed on each path below.
        imageReader = ImageReader.newInstance(
            size.width,
            size.height,
            ImageFormat.YUV_420_888,
            2,
        ).also { reader ->
            reader.setOnImageAvailableListener({ available ->
                val image = available.acquireLatestImage() ?: return@setOnImageAvailableListener
                try {
                    // Only one frame is decoded at a time; frames arriving meanwhile are dropped.
                    if (!paused && processing.compareAndSet(false, true)) {
                        // Rotation 0 is passed, so frames are decoded in the sensor's orientation.
                        val input = InputImage.fromMediaImage(
                            image,
                            0,
                        )
                        // The image stays open while the task runs; the complete listener closes
                        // it and clears processing after either success or failure.
                        scanner.process(input)
                            .addOnSuccessListener { barcodes ->
                                if (!paused) {
                                    barcodes.firstNotNullOfOrNull { it.rawValue }
                                        ?.let { onQrCode(it) }
                                }
                            }
                            .addOnFailureListener { throwable ->
                                if (!paused) {
                                    onError(throwable)
                                }
                            }
                            .addOnCompleteListener {
                                image.close()
                                processing.set(false)
                            }
                        // Returning here skips the close below, because the scan task's listener
                        // now closes this image.
                        return@setOnImageAvailableListener
                    }
                    // Reached when paused or while another frame is still decoding, so the frame
                    // is dropped.
                    image.close()
                } catch (throwable: Throwable) {
                    // A synchronous failure from fromMediaImage or process closes the image and
                    // clears the flag, so scanning does not stay blocked.
                    image.close()
                    processing.set(false)
                    if (!paused) {
                        reportError(throwable)
                    }
                }
            }, cameraHandler)
        }

        val texture = textureView.surfaceTexture
        if (texture == null) {
            // The reader created above stays assigned until stop() closes it.
            reportError(IllegalStateException("QR camera texture unavailable"))
            return
        }
        // A view that has not been laid out has zero size, so a width of 0 becomes 1.
        texture.setDefaultBufferSize(textureView.width.coerceAtLeast(1), textureView.height.coerceAtLeast(1))
        val previewSurface = Surface(texture)
        val surfaces = listOf(previewSurface, imageReader!!.surface)
        // Only reached from onOpened, right after cameraDevice is assigned.
        cameraDevice!!.createCaptureSession(
            surfaces,
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    val device = cameraDevice
                    val reader = imageReader
                    // stop() may have run before configuration finished, so the session is closed
                    // and left unstored.
                    if (!started || device == null || reader == null) {
                        runCatching { session.close() }
                        return
                    }
                    captureSession = session
                    runCatching {
                        // Continuous-picture autofocus keeps refocusing while codes are held at
                        // varying distances.
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                            addTarget(previewSurface)
                            addTarget(reader.surface)
                            set(
                                CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                            )
                        }
                        // The request repeats until the session is closed; no per-capture callback
                        // is needed.
                        session.setRepeatingRequest(request.build(), null, cameraHandler)
                    }.onFailure { throwable ->
                        runCatching { session.close() }
                        reportError(throwable)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    // The failed session is not stored, so stop() has nothing to close for it.
                    reportError(IllegalStateException("QR camera configuration failed"))
                }
            },
            cameraHandler,
        )
    }

    /**
     * Success listener of a scan: reports the first barcode with a raw value unless paused.
     */
    internal fun onScanned(barcodes: List<Barcode>) {
        // Same check as the inline success listener: while paused, results are dropped.
        if (!paused) {
            barcodes.firstNotNullOfOrNull { it.rawValue }?.let { onQrCode(it) }
        }
    }

    internal fun onScanFailed(throwable: Exception) {
        if (!paused) {
            // Failures arriving while paused are dropped silently.
            onError(throwable)
        }
    }

    internal fun reportError(throwable: Throwable) {
        // Logs on the calling thread, then posts onError to the view's UI thread, so the callback
        // does not run on the camera thread.
        Logger.error("RelightDebugQrCamera", "QR camera failed", throwable)
        post { onError(throwable) }
    }
}
