/*
 * Groups a photo directory and an optional debug index with the application context, so no
 * shorter-lived context is retained, plus an atomic busy flag.
 */
package app.relight

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class PhotoStore(context: Context, val photoDir: File, val index: RelightDebugRuntimeBundle?) {
    val appContext = context.applicationContext
    val busy = AtomicBoolean(false)
}
