package app.relight

/**
 * Names shared by the local relight debug material store.
 */
internal object RelightSummary {
    /** Directory under filesDir that holds installed debug materials, one subdirectory each. */
    const val MATERIALS_DIR = "relight_debug_materials"
}
