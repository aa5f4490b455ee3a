package app.deeplink

import ai.ellalin.lumaq.routing.LumaQRouteEntryActivity
import android.app.Activity
import android.content.Intent

/** Hands a deep link that reaches the launcher on to the route entry, which resolves it. */
class DeepLinkHandler {
    fun handleDeepLinkIntent(activity: Activity, intent: Intent?) {
        val data = intent?.data ?: return
        activity.startActivity(Intent(activity, LumaQRouteEntryActivity::class.java).setData(data))
    }
}
