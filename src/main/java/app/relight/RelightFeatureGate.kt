package app.relight

import ai.ellalin.lumaq.diagnostics.RelightTaskRunner
import android.content.Context
import app.prefs.SharedPrefsCache
import app.util.ThreadPools
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

object RelightFeatureGate {
    val initialized = AtomicBoolean(false)
    /** Set while a feature settings refresh is running; the refresh result clears it. */
    val refreshInFlight = AtomicBoolean(false)
    val listeners = CopyOnWriteArraySet<(FeatureState) -> Unit>()
    /**
     * Read once when the object first loads. It defaults to enabled when the preference is unset.
     */
    var featureState: FeatureState = if (SharedPrefsCache.getBoolean("relight", "relight_feature_settings_enabled", true)) {
        FeatureState.ENABLED
    } else {
        FeatureState.DISABLED
    }

    /**
     * Hands the Relight feature settings work to a named task.
     *
     * Safe to call multiple times; guarded by [initialized].
     */
    fun initialize(context: Context) {
        // compareAndSet lets only the first caller schedule the task, even under concurrent calls.
        if (!initialized.compareAndSet(false, true)) return
        // The application context is used so the task holds no Activity.
        val app = context.applicationContext
        ThreadPools.executeNamed("polaroid-relight-feature-settings", RelightTaskRunner(app, 5))
    }

}
