/*
 * A Robolectric test for LumaQPushMessageReceiver. It first agrees to the startup consent so push
 * is started, then resolves the three push SDK actions through the package manager, each of which
 * must reach exactly this receiver. The opened and removed actions are delivered straight to an
 * instance. A broadcast of the received action must post one notification on the lumaq_alerts_v2
 * channel with high priority and the payload's title and summary. Finally, the receiver's
 * notification-build hook must move a builder from another channel onto that alerts channel.
 */
package ai.ellalin.lumaq.push

import ai.ellalin.lumaq.LumaQApp
import ai.ellalin.lumaq.R
import ai.ellalin.lumaq.find
import ai.ellalin.lumaq.launch
import ai.ellalin.lumaq.waitFor
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.prefs.SharedPrefsCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushReceiverJobTest {
    /** After the startup consent starts push, the manifest's push receiver takes the push SDK's broadcasts and posts every notification on the alerts channel, which exists, at high priority. */
    @Test
    fun receiverHandlesPushBroadcastsAndConfiguresNotifications() {
        val app = RuntimeEnvironment.getApplication()
        // A new process: the user agrees at the launcher's consent, which starts push.
        SharedPrefsCache.cache.clear()
        LumaQApp.diagnosticsStarted.set(false)
        val startup = launch()
        waitFor { find(startup.window.decorView, startup.getString(R.string.startup_personal_info_guide_agree)) }!!.performClick()
        val actions = listOf("com.alibaba.sdk.android.push.RECEIVE", "com.alibaba.push2.action.NOTIFICATION_OPENED", "com.alibaba.push2.action.NOTIFICATION_REMOVED")
        // Each action is resolved from the manifest and restricted to this package.
        val receivers = actions.map { a -> app.packageManager.queryBroadcastReceivers(Intent(a).setPackage(app.packageName), 0).map { it.activityInfo.name } }
        receivers.forEach { assertEquals(listOf(LumaQPushMessageReceiver::class.java.name), it) }

        // Instantiated from the resolved class name, so the object tested is the one the manifest
        // declares.
        val receiver = Class.forName(receivers[0][0]).getDeclaredConstructor().newInstance() as LumaQPushMessageReceiver
        // The opened and removed actions only have to be handled without throwing.
        receiver.onReceive(app, Intent(actions[1]).putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", "{}"))
        receiver.onReceive(app, Intent(actions[2]).putExtra("messageId", "m1"))

        // The push SDK hands a received notification to the app's receiver as a broadcast.
        app.sendBroadcast(Intent(actions[0]).setPackage(app.packageName)
            .putExtra("title", "Spring event").putExtra("summary", "Open to see").putExtra("extraMap", """{"route":"/event/1"}"""))
        // Delivers the broadcast sent above to the registered receiver.
        ShadowLooper.idleMainLooper()
        // single() fails unless exactly one notification was posted.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("lumaq_alerts_v2", n.channelId)
        assertNotNull("the channel exists", app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_HIGH, n.priority)
        assertEquals("Spring event", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Open to see", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        @Suppress("DEPRECATION") val platform = Notification.Builder(app, "other")
        // The hook's configBuilder is expected to replace the builder's "other" channel with the
        // alerts channel.
        receiver.hookNotificationBuild().configBuilder(platform, null)
        assertEquals("lumaq_alerts_v2", platform.build().channelId)
    }
}
