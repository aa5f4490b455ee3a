package app.relight.debug

import android.net.Uri

/** Why the operation web page shows its failure view instead of the page. */
enum class PageLoadError {
    INVALID_LINK,
    LOAD_FAILED,
}

/** Only https links with a host are opened in the in-app web pages. */
fun Uri.isValidWebLink(): Boolean = scheme == "https" && !host.isNullOrEmpty()
