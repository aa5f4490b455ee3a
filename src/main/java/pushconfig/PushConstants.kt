package pushconfig

import com.taobao.accs.utl.ALog
import java.util.Random

/** Shared state of the push notification builder: the id counter, the open action and the app's receiver. */
object PushConstants {
    /** Action of the intent a notification tap sends (what the push MessageReceiver listens for). */
    const val intentAction = "com.alibaba.push2.action.NOTIFICATION_OPENED"

    @JvmField
    var nextId = 0

    @JvmField
    var random: Random? = null

    /** The app's push MessageReceiver subclass; null until one registers. */
    @JvmField
    var receiverClass: Class<*>? = null

    @JvmField
    val logger = Logger

    object Logger {
        fun d(message: String) {
            ALog.d("MPS:MessageNotification", message)
        }

        fun i(message: String) {
            ALog.i("MPS:MessageNotification", message)
        }
    }
}
