package app.tuning

import app.prefs.SharedPrefsCache

/** Relight inference thread counts that the debug service can set. */
object InferenceThreadSettings {
    /** The LiteRT CPU thread count; Int.MIN_VALUE when none is set. */
    fun getLiteRtCpuThreadNum(): Int = SharedPrefsCache.getInt(Int.MIN_VALUE, "relight", "litert_cpu_thread_num")
}
