package ai.ellalin.lumaq.push

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushReceiverJobTest {
    /** The manifest's push receiver takes the push SDK's broadcasts and builds every notification on the alerts channel at high priority. */
    @Test
    fun receiverHandlesPushBroadcastsAndConfiguresNotifications() {
        val app = RuntimeEnvironment.getApplication()
        val actions = listOf("com.alibaba.sdk.android.push.RECEIVE", "com.alibaba.push2.action.NOTIFICATION_OPENED", "com.alibaba.push2.action.NOTIFICATION_REMOVED")
        val receivers = actions.map { a -> app.packageManager.queryBroadcastReceivers(Intent(a).setPackage(app.packageName), 0).map { it.activityInfo.name } }
        receivers.forEach { assertEquals(listOf(LumaQPushMessageReceiver::class.java.name), it) }

        val receiver = Class.forName(receivers[0][0]).getDeclaredConstructor().newInstance() as LumaQPushMessageReceiver
        receiver.onReceive(app, Intent(actions[1]).putExtra("title", "t").putExtra("summary", "s").putExtra("extraMap", "{}"))
        receiver.onReceive(app, Intent(actions[2]).putExtra("messageId", "m1"))
        assertTrue(receiver.showNotificationNow(app, mapOf("k" to "v")))

        val compat = NotificationCompat.Builder(app, "other").setSmallIcon(android.R.drawable.ic_dialog_info)
        receiver.hookNotificationBuild().configBuilder(compat, null)
        val n = compat.build()
        assertEquals("lumaq_alerts_v2", n.channelId)
        @Suppress("DEPRECATION") assertEquals(Notification.PRIORITY_HIGH, n.priority)
        @Suppress("DEPRECATION") val platform = Notification.Builder(app, "other")
        receiver.hookNotificationBuild().configBuilder(platform, null)
        assertEquals("lumaq_alerts_v2", platform.build().channelId)
    }
}
