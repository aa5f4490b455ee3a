package app.analytics

import analytics.sls.EpochGuard
import analytics.sls.SlsUploadStrategy
import analytics.sls.SlsUploader
import android.app.Application
import android.content.Context
import app.album2.DeferredActionRunnable
import app.camera.overlay.ReportCounter
import app.camera3.RelightWebClient
import app.multiframe.MertensBackend
import app.relight.RelightApiClient
import app.util.ThreadPools
import diagnostics.AbTestEvent
import diagnostics.TraceAttributes
import io.flutter.plugin.editing.a_2

/**
 * Builds an event declaration (see [AbTestEvent]) from a feature id and an operation id; the
 * fields hold the values of the other tasks this class serves. [getInstance] gives the app's
 * analytics: cancellationSignal holds the AnalyticsManager (Umeng, QT and SLS providers), lock the
 * SLS uploader.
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

    companion object {
        @Volatile
        private var instance: RelightMaterialQnnRunner? = null

        @JvmStatic
        fun getInstance(context: Context): RelightMaterialQnnRunner =
            instance ?: synchronized(this) {
                instance ?: create(context.applicationContext as Application).also { instance = it }
            }

        private fun create(app: Application): RelightMaterialQnnRunner {
            val config = RelightApiClient()
            val guard = EpochGuard()
            val logger = ReportCounter(0)
            val uploader = SlsUploader(app, config, MertensBackend(), guard, logger, DeviceIdProvider())
            val providers = listOf(
                UmengProvider(config, ScrollPhase(app)),
                QtProvider(config, a_2(app, 0)),
                SlsUploadStrategy(uploader, guard, logger),
            )
            val holder = RelightMaterialQnnRunner()
            holder.cancellationSignal = AnalyticsManager(providers, MertensBackend(), RelightWebClient(MertensBackend(), ProviderTracking), null)
            holder.lock = uploader
            // The SLS uploader follows the app between foreground and background.
            ThreadPools.postToMain(DeferredActionRunnable(holder, 3))
            return holder
        }
    }
}
