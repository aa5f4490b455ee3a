package app.relight.debug

import ai.ellalin.lumaq.diagnostics.RelightTaskRunner
import android.content.Context
import app.util.ThreadPools

/**
 * After the runtime environment changes, fetches again what the app loaded from the previous
 * backend: the relight feature settings and the camera mode catalog.
 */
class EnvironmentReloader(private val context: Context) {
    fun reload() {
        val appContext = context.applicationContext
        ThreadPools.executeNamed("polaroid-relight-feature-settings", RelightTaskRunner(appContext, 5))
        ThreadPools.executeNamed("lumaq.camera_mode_catalog", RelightTaskRunner(appContext, 8))
    }
}
