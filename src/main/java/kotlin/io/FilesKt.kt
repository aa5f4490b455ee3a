/*
 * Thin wrappers over java.io.File that resolve creative.json under a directory, copy with
 * overwrite, and read or write whole-file text. Every read and write uses UTF-8, since that is
 * Kotlin's default charset there.
 */
@file:JvmName("FilesExtKt")

package kotlin.io

import java.io.File

/** Resolves creative.json inside the given directory. */
fun f(layerDir: File): File =
    layerDir.resolve("creative.json")

fun c(
    source: File,
    target: File,
) {
    source.copyTo(target, overwrite = true)
}

fun e(file: File): String = file.readText()

fun d(file: File): String = file.readText(charset = Charsets.UTF_8)

fun h(
    file: File,
    content: String,
) {
    file.writeText(content)
}

fun g(
    file: File,
    content: String,
) {
    file.writeText(content, Charsets.UTF_8)
}
