package inference

/**
 * The relight stage that follows material generation: relighting with a detected device variant,
 * or without one.
 */
enum class RelightStage { WITH_VARIANT, WITHOUT_VARIANT }
