/*
 * A text span that, when clicked, opens its URL in a viewer only if the parsed scheme is exactly
 * https.
 */
package app.ui.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class UrlClickableSpan(private val activity: Activity, private val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        val uri = Uri.parse(url)
        if (uri.scheme == "https") {
            // Any failure to start a viewer is dropped, so the click does nothing.
            runCatching {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }
}
