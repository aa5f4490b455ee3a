package records

import app.util.Logger

/** Failures that come after an import's record was handed to the caller: the record is kept. */
object ImportRecovery {
    @JvmStatic
    fun notifyFailure() {
        Logger.warn("ImportRecovery", "import failed after the record was delivered; record kept")
    }
}
