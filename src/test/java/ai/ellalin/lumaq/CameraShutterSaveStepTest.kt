package ai.ellalin.lumaq

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.View
import android.widget.TextView
import app.camera.PhotoImageListener
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

/** The camera home (issue 15): with the permission granted and a camera added, a shutter press runs through the capture path to the save step. */
@RunWith(RobolectricTestRunner::class)
class CameraShutterSaveStepTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(CameraCaptureActivity::class.java,
        intent.setClass(app, CameraCaptureActivity::class.java)).setup().get().also { ShadowLooper.idleMainLooper() }

    /** Runs the main looper while the camera's worker and callback threads do their part. */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }

    /** A back camera with the characteristics the controller reads to pick a lens and size its outputs. */
    private fun backCamera(): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.2f))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0))
            // 0x21 is the BLOB (JPEG) stream format; the size-only entry is the preview (SurfaceTexture) stream.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(4000, 3000)).addOutputSize(Size(1440, 1080)).build())
        }
        // Robolectric 4.18 can't list request/result keys of shadow-built characteristics (ClassCastException
        // in CameraMetadata.getKeys): give the device's key lists directly.
        for (field in listOf("mAvailableRequestKeys", "mAvailableResultKeys")) ReflectionHelpers.setField(characteristics, field, emptyList<Any>())
        return characteristics
    }

    @Test
    fun withTheCameraGrantedAShutterPressRunsTheCapturePathToTheSaveStep() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", backCamera())
        val camera = open()
        assertEquals(View.GONE, camera.findViewById<View>(R.id.camera_permission_prompt)!!.visibility)
        // The system hands the preview its surface (Robolectric draws no hardware layer that would).
        val surface = SurfaceTexture(false)
        camera.previewTexture.setSurfaceTexture(surface)
        camera.previewTexture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1440)
        val controller = camera.cameraController
        await("the back camera's preview session starts") { controller.sessionConfigured && camera.previewActive }
        assertEquals("0", controller.cameraId)
        assertFalse("a picture was taken before the shutter", camera.captureInFlight.get())
        camera.findViewById<View>(R.id.shutter_button)!!.performClick()
        ShadowLooper.idleMainLooper()
        // The capture request reached the camera: the JPEG reader now feeds this capture.
        await("a still capture is submitted") { ReflectionHelpers.getField<Any?>(controller.jpegReader, "mListener") is PhotoImageListener }
        val listener = ReflectionHelpers.getField<PhotoImageListener>(controller.jpegReader, "mListener")
        // The device's JPEG arrives (Robolectric's ImageReader has no image planes to read it from).
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        listener.callback.onJpegAvailable(jpeg.toByteArray())
        await("the save step ends the capture") { !camera.captureInFlight.get() && ShadowToast.getLatestToast() != null }
        // Save step: the album's record store can't open in this tree (PolaroidRecordStore's empty names, left so
        // on purpose), so the save fails and the screen says so, ready for the next shot.
        assertTrue(ShadowLog.getLogsForTag("CameraCaptureActivity").any { it.msg.startsWith("saveCapture: failed\n") })
        assertEquals(camera.getString(R.string.camera_creative_capture_failed), (ShadowToast.getLatestToast().view as TextView).text.toString())
        assertNull(camera.lastCapturedRecord)
        assertTrue(camera.findViewById<View>(R.id.shutter_button)!!.isEnabled)
    }
}
