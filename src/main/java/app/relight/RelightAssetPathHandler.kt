/*
 * Maps WebView asset-loader request paths onto files under relight_web_client in the bundled
 * assets and streams them back with a content type chosen from the file extension. handle first
 * strips the query, whitespace and leading slashes, then rejects traversal. It answers favicon.ico
 * with an empty icon, serves index.html for an empty path, and turns an asset that cannot be
 * opened into a logged 404.
 */
package app.relight

import ai.ellalin.lumaq.PolaroidRelightActivity
import android.content.res.AssetManager
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import app.imaging.RelightSupport
import app.util.Logger
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Locale

// Serves the relight web client from the app's bundled assets.
internal class RelightAssetPathHandler(
    context: PolaroidRelightActivity,
) : WebViewAssetLoader.PathHandler {

    companion object {
        fun mimeTypeFor(path: String): String {
            // Only the text after the last dot counts, without regard to case; e.g. "app.JS" maps
            // to text/javascript, and a name with no dot falls through to
            // application/octet-stream.
            return when (path.substringAfterLast('.').lowercase(Locale.US)) {
                "html" -> "text/html"
                "js", "mjs" -> "text/javascript"
                "css" -> "text/css"
                "json" -> "application/json"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "svg" -> "image/svg+xml"
                "wasm" -> "application/wasm"
                "glsl", "vert", "frag" -> "text/plain"
                else -> "application/octet-stream"
            }
        }
    }

    /**
     * Only the asset manager is kept; the activity passed to the constructor is not stored.
     */
    private val assets = context.applicationContext.assets

    // Paths containing a ".." segment are rejected with 400.
    override fun handle(path: String): WebResourceResponse {
        // The query is removed before trimming, so "/a/b.js?v=3" becomes "a/b.js". "x/../y" is
        // refused, but "a..b" passes because only whole segments are compared.
        val normalizedPath = path.substringBefore('?')
            .trim()
            .trimStart(*charArrayOf('/'))
            .takeIf { candidate ->
                candidate.split(*charArrayOf('/')).none { segment -> segment == ".." }
            }
            ?: return RelightSupport.createTextResponse(400, "")

        // Handled before the asset lookup, so icon requests get an empty body instead of falling
        // through to a logged 404.
        if (normalizedPath == "favicon.ico") {
            return RelightSupport.createStreamResponse(
                "image/x-icon",
                ByteArrayInputStream(ByteArray(0)),
            )
        }

        // An empty path, such as a request for "/", resolves to the client's index.html.
        val assetPath = "relight_web_client/${normalizedPath.ifBlank { "index.html" }}"
        return try {
            val mimeType = mimeTypeFor(assetPath)
            assets.open(assetPath, AssetManager.ACCESS_STREAMING)
                .let { stream -> RelightSupport.createStreamResponse(mimeType, stream) }
        } catch (e: IOException) {
            Logger.log(Log.WARN, "RelightWebClientAsset", "missing RelightWebClient asset: $assetPath", e)
            RelightSupport.createTextResponse(404, "missing asset")
        }
    }
}
