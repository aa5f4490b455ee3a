package app.web

/**
 * The campaign page's title bar text: the title the page reports (subtitle) or the one set when
 * it finished or failed (title), else the default title.
 */
class TitleState(var url: String?, val defaultTitle: String) {
    var subtitle: String? = null
    var title: String? = null
    var finished = false

    /** The title to show now. */
    fun finish(): String = (title ?: subtitle)?.takeIf { it.isNotBlank() } ?: defaultTitle
}
