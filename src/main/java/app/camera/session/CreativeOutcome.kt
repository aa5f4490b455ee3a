package app.camera.session

/**
 * The result of one creative freeze: a snapshot or a failure reason.
 */
sealed interface CreativeOutcome
