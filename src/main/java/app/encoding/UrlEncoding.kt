package app.encoding

import java.net.URLEncoder

/** Form-URL-encodes the text as UTF-8. */
fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")
