/*
 * Thin accessors over SharedPrefsCache for the "relight" file, each supplying its own fallback for
 * absent or invalid values. The failure counter is stored as one string holding a day stamp and a
 * count. Reading and incrementing it take the same lock, so within this process an increment's
 * read and write cannot interleave with another call to either method.
 */
package app.relight

import app.prefs.SharedPrefsCache
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads and writes relight settings kept in the "relight" preferences file:
 * the all-phones switch, the download URL lifetime threshold, the daily model
 * download failure count and the progress estimate keys.
 */
object RelightPrefs {

    /**
     * Shared by both fail-count methods to serialize them.
     */
    private val lock =
        Any()

    /**
     * The when is exhaustive over ProgressStage, so a new stage does not compile until it gets a
     * key here.
     */
    fun progressEstimateKey(
        stage: ProgressStage,
    ): String = when (stage) {
        ProgressStage.MODEL_DOWNLOAD -> "progress_model_download_estimate_ms"
        ProgressStage.NPU_INFERENCE -> "progress_npu_inference_estimate_ms"
        ProgressStage.CPU_INFERENCE -> "progress_cpu_inference_estimate_ms"
        ProgressStage.PREPARE_FIRST_FRAME -> "progress_prepare_first_frame_estimate_ms"
        ProgressStage.WEB_FIRST_FRAME -> "progress_web_first_frame_estimate_ms"
    }

    fun isRelightOnAllPhones(): Boolean {
        // Int.MIN_VALUE marks a missing entry, which becomes 0 and reads as disabled; any stored
        // non-zero value, not only 1, reads as enabled.
        val value = SharedPrefsCache.getInt(
            Int.MIN_VALUE,
            "relight",
            "relight_on_all_phones",
        )
        return ((if (value == Int.MIN_VALUE) null else value) ?: 0) != 0
    }

    fun setRelightOnAllPhones(enabled: Boolean) {
        SharedPrefsCache.putInt(if (enabled) 1 else 0, "relight", "relight_on_all_phones")
    }

    fun getUrlMinRemainingSeconds(): Long {
        val raw = SharedPrefsCache.getLong(
            Long.MIN_VALUE,
            "relight",
            "model_download_url_min_remaining_seconds",
        )
        // Negative values, including the Long.MIN_VALUE default for a missing entry, fall back to
        // 600 seconds; 0 is kept as a valid setting.
        return if (raw >= 0L) raw else 600L
    }

    fun getDailyFailCount(): Int = synchronized(lock) {
        val raw = SharedPrefsCache.getString(
            "relight",
            "model_download_fail_count",
            "",
        )
        val today = SimpleDateFormat(
            "", Locale.US,
        ).format(Date(System.currentTimeMillis()))
        parseFailCount(raw, today)
    }

    fun incrementDailyFailCount(): Int = synchronized(lock) {
        val today = SimpleDateFormat(
            "", Locale.US,
        ).format(Date(System.currentTimeMillis()))
        val existing = SharedPrefsCache.getString(
            "relight",
            "model_download_fail_count",
            "",
        )
        val existingCount = parseFailCount(existing, today)
        // Saturates at Int.MAX_VALUE instead of wrapping to a negative count, which parseFailCount
        // would read as 0.
        val next = if (existingCount == Int.MAX_VALUE) Int.MAX_VALUE else existingCount + 1
        // Written while the lock is still held, so a concurrent increment in this process reads
        // this value before adding to it.
        SharedPrefsCache.putStringAndCommit(
            "relight",
            "model_download_fail_count",
            "$today\n$next",
        )
        next
    }

    // The stored value holds a date and a count; a count from another day reads as 0.
    private fun parseFailCount(
        value: String,
        today: String,
    ): Int {
        val parts = value.split(*charArrayOf())
        if ((parts.size != 2) || (parts[0] != today) ||
            !DATE_REGEX.matches(parts[0])
        ) {
            return 0
        }
        // A non-numeric or negative count reads as no failures rather than raising an error.
        val count = parts[1].toIntOrNull()
        return if ((count == null) || (count < 0)) {
            0
        } else {
            count
        }
    }

    private val DATE_REGEX = Regex("")
}
