package app.camera3

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class SilentWebChromeClient : WebChromeClient() {
    // Reports every console message as handled so the WebView does not log it.
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning false would let the default client print the message.
        return true
    }
}
