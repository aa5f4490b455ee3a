package ai.ellalin.lumaq

import android.Manifest
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The camera home: with the permission granted and a camera added, a shutter press runs through the capture path to the save step. */
@RunWith(RobolectricTestRunner::class)
class CameraShutterSaveStepTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(CameraCaptureActivity::class.java,
        intent.setClass(app, CameraCaptureActivity::class.java)).setup().get().also { ShadowLooper.idleMainLooper() }

    @Test
    fun withTheCameraGrantedAShutterPressRunsTheCapturePathToTheSaveStep() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", cameraCharacteristics(CameraCharacteristics.LENS_FACING_BACK))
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
        listener.callback.onJpegAvailable(jpeg())
        await("the save step ends the capture") { !camera.captureInFlight.get() && ShadowToast.getLatestToast() != null }
        // Save step: the album's record store can't open in this tree (PolaroidRecordStore's empty names, left so
        // on purpose), so the save fails and the screen says so, ready for the next shot.
        assertTrue(ShadowLog.getLogsForTag("CameraCaptureActivity").any { it.msg.startsWith("saveCapture: failed\n") })
        assertEquals(camera.getString(R.string.camera_creative_capture_failed), (ShadowToast.getLatestToast().view as TextView).text.toString())
        assertNull(camera.lastCapturedRecord)
        assertTrue(camera.findViewById<View>(R.id.shutter_button)!!.isEnabled)
    }
}
