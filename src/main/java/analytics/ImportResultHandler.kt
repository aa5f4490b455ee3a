package analytics

import java.util.concurrent.atomic.AtomicReference

/**
 * The callbacks of one image in a batch album import (ImageImportTask kind 13): the screen, the
 * batch's shared error slot, the success counter and the batch's per-image completion.
 */
class ImportResultHandler {
    @JvmField
    var activity: Any? = null

    @JvmField
    var errorRef: AtomicReference<Any?>? = null

    @JvmField
    var onSuccess: Any? = null

    @JvmField
    var onFinished: Any? = null

    /** The image was saved: it counts as a success, then the batch hears this image is done. */
    fun onSaved(recordId: String) {
        (onSuccess as Runnable).run()
        (onFinished as Runnable).run()
    }
}
