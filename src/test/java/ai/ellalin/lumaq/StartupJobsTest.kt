/*
 * Robolectric tests for LumaQStartupActivity launched as the launcher icon. On a first launch, the
 * test waits for the privacy consent, agrees, and follows whichever onboarding activity the app
 * starts, checking the journey state written for it. Disagreeing shows a single must-agree notice
 * over the consent. A returning user whose accepted policy string matches is routed straight on,
 * while a stored string that differs brings the consent back. The top-level launch, waitFor and
 * find helpers at the end are internal, so the push tests reuse them.
 */
package ai.ellalin.lumaq

import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingHomeEmbeddedActivity
import ai.ellalin.lumaq.ui.onboarding.LumaQOnboardingImmersiveActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/** The launcher start: first-launch shell, privacy consent, then onboarding or camera as the code routes it. */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun clearCache() = SharedPrefsCache.cache.clear()

    /**
     * Read from the preferences file directly rather than through SharedPrefsCache. Returns null
     * when no journey has been stored.
     */
    private fun journey() = app.getSharedPreferences("lumaq_onboarding_flow", Context.MODE_PRIVATE).getString("journey_state", null)

    @Test
    fun firstLaunchAsksConsentThenOpensOnboarding() {
        val activity = launch()
        val root = activity.window.decorView
        // The first-launch background exists only for a new user. The returning-user test checks
        // that it is absent.
        assertNotNull(root.findViewById(R.id.startup_first_launch_background))
        val agree = waitFor { find(root, activity.getString(R.string.startup_personal_info_guide_agree)) }
        assertNotNull("the consent dialog shows", agree)
        // Nothing is started before the user agrees.
        assertNull(shadowOf(activity).nextStartedActivity)
        agree!!.performClick()
        ShadowLooper.idleMainLooper()
        val next = shadowOf(activity).nextStartedActivity
        assertTrue(activity.isFinishing)
        // Either onboarding activity is accepted, but each one must have written its own journey
        // state. Only the immersive one is checked for the managed-flow extra.
        when (next.component!!.className) {
            LumaQOnboardingImmersiveActivity::class.java.name -> {
                assertEquals("pending_onboarding_immersive", journey())
                assertTrue(next.getBooleanExtra("onboarding_managed_flow", false))
            }
            LumaQOnboardingHomeEmbeddedActivity::class.java.name -> assertEquals("pending_onboarding_top_pop", journey())
            else -> throw AssertionError("unexpected destination ${next.component}")
        }
        // Agreeing marks the app as launched and stores the accepted policy string. The
        // returning-user test seeds that same string.
        assertTrue(SharedPrefsCache.getBoolean("analytics.launch", "has_launched", false))
        assertEquals("personal_info_protection_guide|20260623174341|22",
            SharedPrefsCache.getString("ai.lm.startup_personal_info_guide", "accepted_policy", ""))
    }

    @Test
    fun disagreeKeepsTheUserOnTheConsent() {
        val activity = launch()
        val root = activity.window.decorView
        val disagree = waitFor { find(root, activity.getString(R.string.startup_personal_info_guide_disagree)) }!!
        disagree.performClick()
        // Two taps still yield one overlay, checked by countTagged below, so repeated disagreement
        // doesn't stack notices.
        disagree.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(find(root, activity.getString(R.string.startup_personal_info_guide_must_agree_title)))
        assertEquals(1, countTagged(root))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!activity.isFinishing)
        // confirming closes the notice, the consent stays
        find(root, activity.getString(R.string.common_confirm))!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, countTagged(root))
        assertNotNull(find(root, activity.getString(R.string.startup_personal_info_guide_agree)))
    }

    /**
     * Counts, depth-first, every view in the tree that carries the overlay tag.
     */
    private fun countTagged(view: View): Int =
        (if (view.tag == "startup_must_agree_overlay") 1 else 0) +
            if (view is ViewGroup) (0 until view.childCount).sumOf { countTagged(view.getChildAt(it)) } else 0

    @Test
    fun returningUserGoesStraightToTheStoredDestination() {
        SharedPrefsCache.putBoolean("analytics.launch", "has_launched", true)
        SharedPrefsCache.putString("ai.lm.startup_personal_info_guide", "accepted_policy", "personal_info_protection_guide|20260623174341|22")
        // no journey stored: camera home
        var activity = launch()
        // With no journey stored, a returning user goes to the camera.
        var next = waitFor { shadowOf(activity).nextStartedActivity }!!
        assertEquals(CameraCaptureActivity::class.java.name, next.component!!.className)
        assertNull(activity.findViewById(R.id.startup_first_launch_background))
        // a pending immersive journey resumes the guide
        app.getSharedPreferences("lumaq_onboarding_flow", Context.MODE_PRIVATE).edit().putString("journey_state", "pending_onboarding_immersive").commit()
        activity = launch()
        next = waitFor { shadowOf(activity).nextStartedActivity }!!
        assertEquals(LumaQOnboardingImmersiveActivity::class.java.name, next.component!!.className)
        // a newer policy version asks again
        SharedPrefsCache.putString("ai.lm.startup_personal_info_guide", "accepted_policy", "personal_info_protection_guide|20250101000000|21")
        activity = launch()
        assertNotNull(waitFor { find(activity.window.decorView, activity.getString(R.string.startup_personal_info_guide_agree)) })
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

/** The launcher icon's start: the startup activity with MAIN/LAUNCHER, created, started and resumed. */
internal fun launch(): Activity {
    val app = RuntimeEnvironment.getApplication()
    // MAIN plus LAUNCHER makes the intent match the one the launcher icon sends.
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LumaQStartupActivity::class.java)
    return Robolectric.buildActivity(LumaQStartupActivity::class.java, intent).setup().get()
}

/**
 * Up to 500 rounds: idle the main looper, return the first non-null value, otherwise sleep 10 ms
 * so other threads can progress. Returns null after about 5 seconds, which callers turn into a
 * failure with !! or an assertion.
 */
internal fun <T> waitFor(what: () -> T?): T? {
    repeat(500) {
        ShadowLooper.idleMainLooper()
        what()?.let { return it }
        Thread.sleep(10)
    }
    return null
}

/**
 * Depth-first search for the first TextView whose text equals the given text when both are
 * compared as strings, so spans are ignored. Returns null if none matches.
 */
internal fun find(view: View, text: CharSequence): View? {
    if (view is TextView && view.text.toString() == text.toString()) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
    return null
}
