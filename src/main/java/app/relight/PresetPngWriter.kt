package app.relight

import android.content.Context

/**
 * Holds the context that preset exports are written to the gallery with.
 */
class PresetPngWriter(val context: Context)
