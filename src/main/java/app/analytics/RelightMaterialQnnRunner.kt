package app.analytics

import diagnostics.AbTestEvent
import diagnostics.TraceAttributes

/**
 * Builds an event declaration (see [AbTestEvent]) from a feature id and an operation id; the
 * fields hold the values of the other tasks this class serves.
 */
class RelightMaterialQnnRunner : AbTestEvent {
    @JvmField
    var cancellationSignal: Any? = null

    @JvmField
    var lock: Any? = null

    @JvmField
    var nativeLibraryDir: Any? = null

    @JvmField
    var contextKey: Any? = null

    @JvmField
    var activity: Any? = null

    constructor(experimentName: String, bucketName: String) : super(experimentName, bucketName)

    constructor() : super()

    fun put(key: String, attribute: TraceAttributes) {
        putAttribute(key, attribute)
    }

    fun enumAttribute(key: String, attribute: TraceAttributes) {
        putAttribute(key, attribute)
    }

    fun errorCode(code: String) {
        addErrorCode(code)
    }
}
