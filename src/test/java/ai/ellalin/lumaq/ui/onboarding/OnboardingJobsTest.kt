/*
 * Drives the two onboarding screens under Robolectric and checks where each sends the user.
 * Compose text is read and clicked through the merged semantics trees found under the window's
 * decor view, while plain views are found by id or by text. Each test checks the next started
 * intent, its extras, and the journey_state value in the lumaq_onboarding_flow preferences. The
 * last test follows a camera refusal from the embedded home to the camera and back, twice, until
 * Authorize leads to the system settings.
 */
package ai.ellalin.lumaq.ui.onboarding

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.ui.settings.reviveComposeDispatcher
import ai.ellalin.lumaq.ui.widgets.CameraPermissionPromptView
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The two onboarding screens startup may open (A/B test): the immersive guide and the embedded home. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SharedPrefsCache.cache.clear()
        // an earlier test may have left compose's UI dispatcher stalled (see ComposeScreens.revive)
        reviveComposeDispatcher()
        // A short timed idle lets the revived dispatcher run its queued work before any activity
        // is built.
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /**
     * Collects every semantics node of every Compose root in the window, going depth-first through
     * the view tree. Merging is on, so a button's label sits on the same node as its click action,
     * which lets click use the matching node directly.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is RootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * A node may carry several Text entries, and all of them are flattened into one list.
     */
    private fun texts(activity: Activity) = nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * first throws if no node shows the label, and the !! fails if that node has no click action.
     * The two-second idle moves the clock on so page changes and animations settle before the next
     * check.
     */
    private fun click(activity: Activity, label: String) {
        nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Up to 500 rounds of idling plus 10 ms sleeps, about five seconds, before the test fails.
     */
    private fun waitUntil(what: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /**
     * Reads the stored onboarding state straight from the preferences file. Null means nothing was
     * ever written there.
     */
    private fun journey() = app.getSharedPreferences("lumaq_onboarding_flow", Context.MODE_PRIVATE).getString("journey_state", null)

    /**
     * setup() runs the guide through resume. The managed extra chooses whether it runs as a step
     * of the onboarding flow, which decides what leaving it does.
     */
    private fun immersive(managed: Boolean) = Robolectric.buildActivity(LumaQOnboardingImmersiveActivity::class.java,
        Intent(app, LumaQOnboardingImmersiveActivity::class.java).putExtra("onboarding_managed_flow", managed)).setup().get()

    @Test
    fun immersiveGuidePagesThroughThenOpensTheCamera() {
        val guide = immersive(managed = true)
        // The first page's text only shows once Compose has composed, hence the wait.
        waitUntil { "Shoot with film looks" in texts(guide) }
        click(guide, app.getString(R.string.onboarding_guide_continue))
        assertTrue("Relight your portraits" in texts(guide))
        click(guide, app.getString(R.string.onboarding_guide_direct_capture))
        // Direct capture on the second page hands over to the camera and marks the journey
        // completed. The camera is told to ask for its permission at once and to wait for the
        // enter animation.
        val camera = shadowOf(guide).nextStartedActivity
        assertEquals(CameraCaptureActivity::class.java.name, camera.component!!.className)
        assertTrue(camera.getBooleanExtra("request_initial_camera_permission", false))
        assertTrue(camera.getBooleanExtra("wait_for_enter_animation", false))
        assertEquals("completed", journey())
        assertTrue(guide.isFinishing)
    }

    @Test
    fun immersiveGuideOutsideTheManagedFlowJustCloses() {
        val guide = immersive(managed = false)
        waitUntil { "Shoot with film looks" in texts(guide) }
        // Outside the managed flow, back only finishes the guide. No camera is started and the
        // journey state stays unwritten.
        guide.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(guide.isFinishing)
        assertNull(shadowOf(guide).nextStartedActivity)
        assertNull(journey())
    }

    @Test
    fun embeddedHomeShutterOpensTheCamera() {
        val home = Robolectric.buildActivity(LumaQOnboardingHomeEmbeddedActivity::class.java).setup().get()
        // back is held on this screen
        home.onBackPressedDispatcher.onBackPressed()
        assertTrue(!home.isFinishing)
        home.findViewById<View>(R.id.onboarding_home_embedded_shutter)!!.performClick()
        // The shutter sends the user to the camera, with a flag asking it to return to this
        // screen.
        val camera = shadowOf(home).nextStartedActivity
        assertEquals(CameraCaptureActivity::class.java.name, camera.component!!.className)
        assertTrue(camera.getBooleanExtra("request_initial_camera_permission", false))
        assertTrue(camera.getBooleanExtra("return_to_onboarding_home_embedded", false))
        assertEquals("completed", journey())
        assertTrue(home.isFinishing)
        // a second tap while leaving opens nothing more
        home.findViewById<View>(R.id.onboarding_home_embedded_shutter)!!.performClick()
        // The first launch was already taken off the queue, so null means the second tap started
        // nothing.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    /**
     * The default intent has no extras. Tests pass the camera's return intent instead to rebuild
     * the home that the camera opens.
     */
    private fun embeddedHome(intent: Intent = Intent(app, LumaQOnboardingHomeEmbeddedActivity::class.java)) =
        Robolectric.buildActivity(LumaQOnboardingHomeEmbeddedActivity::class.java, intent).setup().get()

    /**
     * The !! fails the test if the layout has no prompt view.
     */
    private fun prompt(home: Activity) = home.findViewById<CameraPermissionPromptView>(R.id.onboarding_home_embedded_permission_prompt)!!

    /** Opens the camera the home started; it asks for the camera at once, and the user refuses. */
    private fun refuseOnCamera(intent: Intent): CameraCaptureActivity {
        // The one-second idle lets the camera make its permission request. That request's code and
        // permissions are then answered with a single denial, as the system dialog would.
        val camera = Robolectric.buildActivity(CameraCaptureActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val asked = shadowOf(camera).lastRequestedPermission!!
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        return camera
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. It looks at
     * plain views only, not Compose nodes.
     */
    private fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    @Test
    fun embeddedHomeShowsThePermissionPromptAfterACameraRefusal() {
        val home = embeddedHome()
        // The prompt stays hidden until the camera has been refused.
        assertEquals(View.GONE, prompt(home).visibility)
        home.findViewById<View>(R.id.onboarding_home_embedded_shutter)!!.performClick()
        val camera = refuseOnCamera(shadowOf(home).nextStartedActivity)
        // the camera's retention dialog: "Not now" returns to the embedded home
        find(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.camera_permission_retention_cancel))!!.performClick()
        // Not now on the camera starts the embedded home. Building that home from the camera's
        // intent makes the prompt's Authorize button show.
        val back = embeddedHome(shadowOf(camera).nextStartedActivity)
        assertTrue(prompt(back).authorizeButton.isShown)
        // Authorize asks again on the camera
        prompt(back).authorizeButton.performClick()
        val retry = shadowOf(back).nextStartedActivity
        assertEquals(CameraCaptureActivity::class.java.name, retry.component!!.className)
        assertTrue(retry.getBooleanExtra("request_initial_camera_permission", false))
        // after a second refusal, which is for good, Authorize opens the app's system settings
        refuseOnCamera(retry)
        // This home is built from a plain intent, so the lasting refusal is remembered outside the
        // intent. Authorize now opens the app's settings page instead of the camera.
        val last = embeddedHome()
        prompt(last).authorizeButton.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(last).nextStartedActivity.action)
    }
}
