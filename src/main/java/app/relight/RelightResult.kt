/*
 * Holds a relight run's normal-map file, optional base color and alpha files, a generated flag and
 * an optional material model name.
 */
package app.relight

import java.io.File

data class RelightResult(
    val normalFile: File,
    val generated: Boolean,
    val baseColorFile: File?,
    val alphaFile: File?,
    val relightMaterialModel: String?
) {
    /**
     * Shorthand that marks the result as not generated and leaves the material model null.
     */
    constructor(normalFile: File, baseColorFile: File?, alphaFile: File?) : this(
        normalFile,
        false,
        baseColorFile,
        alphaFile,
        null
    )

    override fun toString(): String =
        "Result(normalFile=$normalFile, generated=$generated, baseColorFile=$baseColorFile, " +
            "alphaFile=$alphaFile, relightMaterialModel=$relightMaterialModel)"
}
