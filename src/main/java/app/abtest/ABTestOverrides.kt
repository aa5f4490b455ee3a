/*
 * Writes or clears a per-experiment variant override under the preference key
 * "abtest.override.<experimentId>", the same key ExperimentAssigner.assign reads as the forced
 * variant. The runtime field must be set before any call, or setOverride throws
 * IllegalStateException.
 */
package app.abtest

import app.prefs2.PreferenceStore

object ABTestOverrides {
    @Volatile internal var runtime: ABTestRuntime? = null

    @JvmStatic
    fun setOverride(experimentId: String, variantId: String?): Boolean {
        val currentRuntime =
            runtime ?: throw IllegalStateException(
                "ABTest must be initialized by the Application.",
            )
        val overrideStore = currentRuntime.overrideStore
        return if (variantId == null) {
            require(experimentId.isNotBlank()) { "Experiment ID must not be blank." }
            val store = overrideStore.b_4 as PreferenceStore
            // commit() writes synchronously, and its Boolean success becomes the return value.
            store.preferences.edit().remove("abtest.override.$experimentId").commit()
        } else {
            require(experimentId.isNotBlank()) { "Experiment ID must not be blank." }
            require(variantId.isNotBlank()) { "Variant ID must not be blank." }
            val store = overrideStore.b_4 as PreferenceStore
            store.preferences.edit().putString("abtest.override.$experimentId", variantId).commit()
        }
    }
}
