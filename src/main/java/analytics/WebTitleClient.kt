package analytics

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity
import android.webkit.WebChromeClient
import android.webkit.WebView
import webtitle.WebState

class WebTitleClient(val activity: LumaQCampaignActivity) : WebChromeClient() {
    override fun onReceivedTitle(webView: WebView?, title: String?) {
        val viewModel: WebState = activity.titleState

        title?.trim { it <= ' ' }?.takeIf { it.isNotEmpty() }?.let { trimmed ->
            viewModel.webTitle = trimmed
        } ?: run {
            if (!viewModel.keepTitle) {
                viewModel.webTitle = null
            }
        }

        activity.pageTitle.value = viewModel.webTitleChanged()
    }
}
