/*
 * Computes a startup value chosen by taskId. Id 0 rebuilds a stored forced-update record, id 4
 * reads the elapsed realtime clock, ids 1 to 3 return Unit, and other ids resolve the assigned
 * camera mode or null.
 */
package app.update

import ai.ellalin.network.camera.CameraAppVersionResponse
import android.os.SystemClock
import app.camera6.CameraModeCatalog
import com.google.gson.JsonParser
import app.experiment.BrandVariant
import app.prefs.SharedPrefsCache
import app.camera3.DeferredValueSupplier
import app.camera5.CallbackDispatcher

class StartupTask(private val taskId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (taskId) { 0 -> {
        val j = SharedPrefsCache.getString("app_update", "force_reminder", "")
        // A missing or literal "null" stored string gives no record.
        if (j.isEmpty() || j == "null") null else {
            val root = JsonParser.parseString(j).asJsonObject
            val id = root.get("installationIdentifier")
            // require throws IllegalArgumentException if the identifier is absent, not a string or
            // blank, and nothing here catches it.
            require(id != null && id.isJsonPrimitive && id.asJsonPrimitive.isString && id.asString.isNotBlank())
            val offer = CameraAppVersionResponse.parse(root.get("data").toString()).offer
            // Only a forced offer is accepted.
            require(offer != null && offer.isForce)
            AppUpdateForceRecord(id.asString, offer)
        }
    }; 1 -> {
        Unit
    }; 2 -> {
        Unit
    }; 3 -> {
        Unit
    }; 4 -> {
        SystemClock.elapsedRealtime()
    }; else -> {
        // Resolves the assigned camera mode; null when it cannot be resolved or is not available.
        val availableModeIds = CameraModeCatalog.activeFilters.mapTo(mutableSetOf()) { it.id }
        val variantProvider = DeferredValueSupplier(28)
        val failureReporter = CallbackDispatcher(0)
        val variant = try {
            variantProvider.invoke() as BrandVariant
        } catch (unused: RuntimeException) {
            try { failureReporter.invoke("assignment_resolution_failed") } catch (ignored: RuntimeException) { }
            // Exits invoke with null, skipping the mode lookup.
            return null
        }
        // The variant ordinal picks a mode id, so ordinal 1 gives cm_006. That id is returned only
        // if an active filter has it.
        val m = when (variant.ordinal) {
            0 -> "cm_002"
            1 -> "cm_006"
            2 -> "cm_010"
            else -> throw NoWhenBranchMatchedException()
        }
        if (m !in availableModeIds) {
            try { failureReporter.invoke("assigned_mode_unavailable") } catch (ignored: RuntimeException) { }
            null
        } else m } } }
}
