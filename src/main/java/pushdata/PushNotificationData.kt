package pushdata

/** A push message without a notification: its ids, title, content and extra data. */
class PushNotificationData {
    var appId: String? = null
    var msgId: String? = null
    var title: String? = null
    var content: String? = null
    var extData: String? = null
}
