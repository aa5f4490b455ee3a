/*
 * Wraps one private SharedPreferences file, opened either for the last selection or, by kind, for
 * one of two other files, and reads a saved selection back. Selection keys are prefixed with the
 * current RuntimeEnvironment key, so each runtime target keeps its own values.
 */
package app.prefs2

import android.content.Context
import android.content.SharedPreferences
import pelnerex.gallery.PelneRexIdentity
import app.relight.debug.RuntimeEnvironment

class PreferenceStore {

    companion object {
        fun forLastSelection(context: Context): PreferenceStore {
            val preferences = context.applicationContext.getSharedPreferences(
                "animal_co_last_selection",
                Context.MODE_PRIVATE
            )
            return PreferenceStore(preferences)
        }
    }

    val preferences: SharedPreferences

    constructor(prefs: SharedPreferences) {
        this.preferences = prefs
    }

    /**
     * kind 2 selects the swipe-hint file; any other value selects the other one.
     */
    constructor(context: Context, kind: Int) {
        val name = if (kind == 2) {
            "lumaq_main_page_swipe_hint_frequency"
        } else {
            "lumaq_ab_test"
        }
        preferences = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    fun loadSelection(): PelneRexIdentity? {
        val runtimeTarget = RuntimeEnvironment.current().key
        val prefix = "animal_co_${runtimeTarget}_"
        // All four ids must be present and non-blank; the first missing one makes the whole result
        // null.
        val play = preferences.getString(prefix + "play", null)?.takeIf { it.isNotBlank() } ?: return null
        val category = preferences.getString(prefix + "category", null)?.takeIf { it.isNotBlank() } ?: return null
        val theme = preferences.getString(prefix + "theme", null)?.takeIf { it.isNotBlank() } ?: return null
        val material = preferences.getString(prefix + "material", null)?.takeIf { it.isNotBlank() } ?: return null
        return PelneRexIdentity(
            playId = play,
            categoryId = category,
            themeId = theme,
            materialId = material
        )
    }
}
