package ai.ellalin.lumaq

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import ai.ellalin.lumaq.ui.settings.LumaQSettingsActivity
import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The camera home (issue 15): its controls, the camera permission, and the album, import and settings screens. */
@RunWith(RobolectricTestRunner::class)
class CameraCaptureJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun open(intent: Intent = Intent()) = Robolectric.buildActivity(CameraCaptureActivity::class.java,
        intent.setClass(app, CameraCaptureActivity::class.java)).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun requested(camera: CameraCaptureActivity) =
        shadowOf(camera).lastRequestedPermission?.requestedPermissions.orEmpty().toList()

    @Test
    fun cameraHomeShowsItsControlsAsksForTheCameraAndOpensItsScreens() {
        val camera = open()
        for (id in listOf(R.id.shutter_button, R.id.btn_gallery, R.id.btn_camera_mode, R.id.btn_flash, R.id.btn_switch)) {
            assertEquals(View.VISIBLE, camera.findViewById<View>(id)!!.visibility)
        }
        val prompt = camera.findViewById<View>(R.id.camera_permission_prompt)!!
        assertEquals(View.VISIBLE, prompt.visibility)
        assertFalse(Manifest.permission.CAMERA in requested(camera))
        prompt.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Manifest.permission.CAMERA in requested(camera))
        camera.findViewById<View>(R.id.btn_gallery)!!.performClick()
        assertEquals(CapturedImageListActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
        camera.findViewById<View>(R.id.btn_reserved_import)!!.performClick()
        assertEquals(LQAlbumListActivity::class.java.name, shadowOf(camera).nextStartedActivityForResult.intent.component!!.className)
        // Settings sit in the more panel.
        camera.findViewById<View>(R.id.btn_more)!!.performClick()
        ShadowLooper.idleMainLooper()
        val grid = camera.findViewById<RecyclerView>(R.id.more_recycler_view)!!
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1200)
        val settings = camera.getString(R.string.more_setting_settings)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.item_text).text.toString() == settings }.performClick()
        assertEquals(LumaQSettingsActivity::class.java.name, shadowOf(camera).nextStartedActivity.component!!.className)
    }

    @Test
    fun arrivalFromOnboardingAsksAtOnce() {
        val camera = open(Intent().putExtra("request_initial_camera_permission", true))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(Manifest.permission.CAMERA in requested(camera))
    }
}
