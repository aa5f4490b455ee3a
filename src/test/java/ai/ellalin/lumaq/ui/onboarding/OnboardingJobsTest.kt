package ai.ellalin.lumaq.ui.onboarding

import ai.ellalin.lumaq.CameraCaptureActivity
import ai.ellalin.lumaq.R
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowLooper

/** The two onboarding screens startup may open (A/B test): the immersive guide and the embedded home. */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is RootForTest) out += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    private fun texts(activity: Activity) = nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun click(activity: Activity, label: String) {
        nodes(activity).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
    }

    private fun waitUntil(what: () -> Boolean) {
        repeat(500) { ShadowLooper.idleMainLooper(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    private fun journey() = app.getSharedPreferences("lumaq_onboarding_flow", Context.MODE_PRIVATE).getString("journey_state", null)

    private fun immersive(managed: Boolean) = Robolectric.buildActivity(LumaQOnboardingImmersiveActivity::class.java,
        Intent(app, LumaQOnboardingImmersiveActivity::class.java).putExtra("onboarding_managed_flow", managed)).setup().get()

    @Test
    fun immersiveGuidePagesThroughThenOpensTheCamera() {
        val guide = immersive(managed = true)
        waitUntil { "Shoot with film looks" in texts(guide) }
        click(guide, app.getString(R.string.onboarding_guide_continue))
        assertTrue("Relight your portraits" in texts(guide))
        click(guide, app.getString(R.string.onboarding_guide_direct_capture))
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
        val camera = shadowOf(home).nextStartedActivity
        assertEquals(CameraCaptureActivity::class.java.name, camera.component!!.className)
        assertTrue(camera.getBooleanExtra("request_initial_camera_permission", false))
        assertTrue(camera.getBooleanExtra("return_to_onboarding_home_embedded", false))
        assertEquals("completed", journey())
        assertTrue(home.isFinishing)
        // a second tap while leaving opens nothing more
        home.findViewById<View>(R.id.onboarding_home_embedded_permission_prompt)?.performClick()
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
