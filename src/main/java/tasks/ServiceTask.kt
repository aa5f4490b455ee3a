package tasks

import ai.ellalin.lumaq.analytics.sls.SlsAnalyticsUploadService
import java.util.concurrent.atomic.AtomicBoolean

/** The upload timeout: an upload still running when it fires has its producer stopped. */
class ServiceTask(
    val service: SlsAnalyticsUploadService,
    val uploadFinished: AtomicBoolean,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (uploadFinished.get()) return
        service.producer?.cancelAll()
    }
}
