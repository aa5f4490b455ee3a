package app.analytics

import android.content.Context
import app.deeplink.DeepLinkHandler

/** The process-wide holder of the launcher's intent router. */
class RelightEditorFragment private constructor() {
    val intentRouter: Any = DeepLinkHandler()

    companion object {
        private var instance: RelightEditorFragment? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): RelightEditorFragment =
            instance ?: RelightEditorFragment().also { instance = it }
    }
}
