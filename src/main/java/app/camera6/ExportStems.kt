package app.camera6

object ExportStems {
    /** The stem of an export name: trimmed and without a file extension; null when none is left. */
    fun normalize(name: String?): String? =
        name?.trim()?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() }
}
