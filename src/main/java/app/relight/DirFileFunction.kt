/*
 * Runs one of several functions against baseDir, chosen by kind: a containment test on a File
 * argument, or, for other kinds, a child File built from a String name.
 */
package app.relight

import java.io.File

/** File lambdas bound to [baseDir]; [kind] selects which one runs. */
class DirFileFunction(private val baseDir: File, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            // A null result from canonicalOrNull gives false without calling isWithinDir.
            val resolved = RelightPhotoFiles.canonicalOrNull(arg as File)
            resolved != null && RelightPhotoFiles.isWithinDir(baseDir, resolved)
        }
        1 -> RelightPhotoFiles.isWithinDir(baseDir, arg as File)
        2 -> {
            val resolved = RelightPhotoFiles.canonicalOrNull(arg as File)
            resolved != null && RelightPhotoFiles.isWithinDir(baseDir, resolved)
        }
        else -> File(baseDir, arg as String)
    }
}
