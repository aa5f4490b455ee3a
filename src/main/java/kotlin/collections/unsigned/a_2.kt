package kotlin.collections.unsigned

/** Shared small pieces of generated and UI code: string building and upload status names. */
object a_2 {
    /** The text without `drop` characters at its end, from `start`. */
    @JvmStatic
    fun n(drop: Int, start: Int, text: String): String = text.substring(start, text.length - drop)

    /** prefix + first + middle + second + suffix, as a generated toString prints two fields. */
    @JvmStatic
    fun o(first: Int, second: Int, prefix: String, middle: String, suffix: String): String =
        prefix + first + middle + second + suffix

    /** The name of an analytics upload failure code (1..10). */
    @JvmStatic
    fun C(code: Int): String = when (code) {
        1 -> "SERIALIZATION_FAILED"
        2 -> "RECORD_TOO_LARGE"
        4 -> "STORAGE_FAILED"
        5 -> "CREDENTIALS_FAILED"
        6 -> "CREDENTIALS_EXPIRED"
        8 -> "SERVICE_UNAVAILABLE"
        9 -> "BATCH_BUSY"
        10 -> "STALE_EPOCH"
        else -> "CODE_$code"
    }

    /** The name of the reason a counted report was recorded for. */
    @JvmStatic
    fun D(reason: Int): String = C(reason)

    /** The failure code that the upload service sent as its status text. */
    @JvmStatic
    fun E(status: String?): Int = status!!.toInt()
}
