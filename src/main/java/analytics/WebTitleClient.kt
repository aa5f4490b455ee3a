/*
 * Feeds WebView titles into the activity's title state, then publishes the result of finish() as
 * the page title.
 */
package analytics

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.web.TitleState

class WebTitleClient(val activity: LumaQCampaignActivity) : WebChromeClient() {
    override fun onReceivedTitle(webView: WebView?, title: String?) {
        val viewModel: TitleState = activity.titleState

        // Empty or whitespace-only titles count as missing, and then subtitle is cleared only if
        // the state is not yet finished.
        title?.trim { it <= ' ' }?.takeIf { it.isNotEmpty() }?.let { trimmed ->
            viewModel.subtitle = trimmed
        } ?: run {
            if (!viewModel.finished) {
                viewModel.subtitle = null
            }
        }

        activity.pageTitle.value = viewModel.finish()
    }
}
