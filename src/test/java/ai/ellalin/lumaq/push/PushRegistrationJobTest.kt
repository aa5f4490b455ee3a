/*
 * A Robolectric test that starts the app as a fresh process: it resets the consent and push flags,
 * restarts the logger and reruns LumaQApp.onCreate. It then points the app at a local
 * BackendServer. Agreeing at the first launch's consent must bootstrap push and register the SDK's
 * device id with the backend. A second launch, as a returning user, must not register again, which
 * the test checks through the single success line in the log file and the backend's device keys.
 */
package ai.ellalin.lumaq.push

import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.find
import ai.ellalin.lumaq.launch
import ai.ellalin.lumaq.waitFor
import app.consent.ConsentGate
import app.prefs.SharedPrefsCache
import app.push.PushBootstrap
import app.util.Logger
import backend.BackendServer
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** After the startup privacy consent the push SDK starts, registers this device once, and the device reaches the backend. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationJobTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Started in freshProcess before each test and stopped after it.
     */
    private lateinit var server: BackendServer

    @Before
    fun freshProcess() {
        SharedPrefsCache.cache.clear()
        ConsentGate.consentGiven.set(false)
        LumaQApp.diagnosticsStarted.set(false)
        // The push flags are process-wide, so they are reset here. Otherwise registration from an
        // earlier test would look already done.
        listOf(PushBootstrap.bootstrapped, PushBootstrap.deviceRegistrationEnabled, PushBootstrap.registrationRequested, PushBootstrap.sdkRegistered).forEach { it.set(false) }
        // The previous test's logger still writes into that test's files: the app starts again as a new process does.
        Logger.shutdown()
        (app as LumaQApp).onCreate()
        // Port 8080 is paired with the local_api_host setting below, which sends the app's API
        // calls to this server.
        server = BackendServer.start(8080)
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "127.0.0.1")
    }

    @After
    fun stop() {
        BackendServer.stop()
        // Cleared afterwards so that later tests don't reach for the stopped local server.
        SharedPrefsCache.putString("ai.lm.magic", "local_api_host", "")
    }

    @Test
    fun consentStartsPushAndRegistersTheDeviceOnce() {
        val first = launch()
        waitFor { find(first.window.decorView, first.getString(R.string.startup_personal_info_guide_agree)) }!!.performClick()
        assertTrue(PushBootstrap.bootstrapped.get() && PushBootstrap.deviceRegistrationEnabled.get())
        val deviceId = PushServiceFactory.getCloudPushService().deviceId!!
        // Registration arrives asynchronously, so the test polls the server's store for the SDK's
        // device id.
        val held = waitFor { server.store().pushDevices[deviceId] }
        assertNotNull("the backend holds the device registration", held)
        assertEquals("android", held!!.get("platform").asString)
        assertTrue(PushBootstrap.sdkRegistered.get())

        // The next start (a returning user) doesn't register again.
        val second = launch()
        assertNotNull(waitFor { shadowOf(second).nextStartedActivity })
        val log = File(app.filesDir, "ellalin/logs/log_file.txt")
        // Runs the logger thread's queued writes, so the file holds every line before it is read.
        shadowOf(Logger.logThread.looper).idle()
        // Across both launches, exactly one successful registration is logged, and the backend
        // holds only this one device.
        assertEquals(1, log.readLines().count { it.endsWith("AliyunPushBootstrap: register: sdkSucceeded=true") })
        assertEquals(setOf(deviceId), server.store().pushDevices.keys)
    }
}
