/*
 * Handles the result of opening one camera for QrCameraView. On success it picks an output size,
 * sizes the TextureView buffer and a YUV ImageReader to it, and sends reader frames with a
 * computed rotation to FrameImageListener. It then builds a preview request targeting both
 * surfaces and creates a session whose callback receives that request. On disconnect or error it
 * closes the device and clears controller.cameraDevice.
 */
package app.relight

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.util.Size
import android.view.Surface
import kotlin.math.abs

class CameraOpenCallback(
    val controller: QrCameraView,
    val cameraId: String,
) : CameraDevice.StateCallback() {

    override fun onOpened(camera: CameraDevice) {
        // 已停止：丢弃这次开相机结果
        if (!controller.started) {
            camera.close()
            return
        }
        controller.cameraDevice = camera
        // With no surface texture, nothing is configured, and the device stays stored on the
        // controller.
        val surfaceTexture = controller.textureView.surfaceTexture ?: return
        val characteristics = controller.cameraManager.getCameraCharacteristics(cameraId)
        val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // A missing stream map gives an empty array, so the fallbacks below end at 1280x720.
        val supportedSizes = configMap?.getOutputSizes(SurfaceTexture::class.java) ?: emptyArray()
        val candidateSizes = supportedSizes
            .filter { it.width <= 1920 && it.height <= 1080 }
        // 在 1920x1080 以内选面积最接近 1280x720 的尺寸
        val selectedSize = candidateSizes.minByOrNull { abs(it.width * it.height - 921600) }
            ?: supportedSizes.firstOrNull()
            ?: Size(1280, 720)
        // The buffer size is set before the Surface is built, so preview and reader frames share
        // one size.
        surfaceTexture.setDefaultBufferSize(selectedSize.width, selectedSize.height)
        val previewSurface = Surface(surfaceTexture)
        val imageReader = ImageReader.newInstance(
            selectedSize.width,
            selectedSize.height,
            ImageFormat.YUV_420_888,
            2,
        )
        controller.imageReader = imageReader
        // 传感器朝向减去屏幕旋转角，得到帧的旋转角度
        val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val displayRotation = controller.display?.rotation ?: Surface.ROTATION_0
        val displayDegrees = when (displayRotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Adding 360 keeps the result non-negative. For example, sensor 90 with ROTATION_270 gives
        // (90-270+360)%360 = 180.
        val rotation = (sensorOrientation - displayDegrees + 360) % 360
        imageReader.setOnImageAvailableListener(FrameImageListener(controller, rotation), controller.cameraHandler)
        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(previewSurface)
            addTarget(imageReader.surface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }
        // Every surface a request targets must be listed when the session is created.
        camera.createCaptureSession(
            listOf(previewSurface, imageReader.surface),
            PreviewSessionCallback(controller, request),
            controller.cameraHandler,
        )
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        controller.cameraDevice = null
    }

    override fun onError(camera: CameraDevice, error: Int) {
        camera.close()
        controller.cameraDevice = null
        controller.reportError(IllegalStateException("相机打开失败：$error"))
    }
}
