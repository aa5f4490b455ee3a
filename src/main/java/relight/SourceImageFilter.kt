package relight

import java.io.File
import java.io.FileFilter
import java.util.Locale

/**
 * Picks a work dir's source image for SourceImages.resolve; kind 1 is the compressed relight
 * input, relight_input_compressed with any image extension.
 */
class SourceImageFilter(private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean =
        kind == 1 && file.isFile && file.nameWithoutExtension == "relight_input_compressed" &&
            file.extension.lowercase(Locale.US) in setOf("png", "jpg", "jpeg", "webp")
}
