package pushdata

/** A push notification parsed from its payload: what to show and what a tap opens. */
class PushMessage {
    var kind = 0
    var appId: String? = null
    var msgId: String? = null
    var taskId: String? = null
    var extData: String? = null
    var messageSource: String? = null
    var title: String? = null
    var summary: String? = null
    var openType = 0
    var url: String? = null
    var activity: String? = null
    var notificationId = 0
    var channel: String? = null
    var group: String? = null
    var priority = 0
    var extras: MutableMap<String, String?>? = null

    /** A priority that is not a number leaves the current one. */
    fun setPriority(value: String) {
        value.toIntOrNull()?.let { priority = it }
    }
}
