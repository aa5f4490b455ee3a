/*
 * Function1 whose mode selects the job. Mode 1 loads the text as HTML into a WebView. Mode 0
 * returns a Boolean match of record id against the text. Mode 2 and any other value set the
 * semantics contentDescription and return Unit.
 */
package app.camera3

import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.filter.PolaroidRecord

class UiAction(
    private val text: String,
    private val mode: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (mode) {
            1 -> {
                val view = p1 as WebView
                // The tag stores the last loaded HTML, so invoking again with unchanged text does
                // not reload the page.
                if (view.tag != text) {
                    view.tag = text
                    view.loadDataWithBaseURL(
                        "https://camera.example",
                        text,
                        "text/html",
                        "utf-8",
                        null
                    )
                }
                Unit
            }
            2 -> {
                val prop = p1 as SemanticsPropertyReceiver
                prop.contentDescription = text
                Unit
            }
            0 -> {
                val record = p1 as PolaroidRecord
                record.id == text
            }
            else -> {
                val prop = p1 as SemanticsPropertyReceiver
                prop.contentDescription = text
                Unit
            }
        }
    }
}
