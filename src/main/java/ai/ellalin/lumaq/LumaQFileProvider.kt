/*
 * Supplies MIME types for shared file URIs from the URL extension, falling back to FileProvider's
 * own lookup when unknown.
 */
package ai.ellalin.lumaq

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider

class LumaQFileProvider : FileProvider() {
    override fun getTypeAnonymous(uri: Uri): String? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: super.getTypeAnonymous(uri)
    }
}
