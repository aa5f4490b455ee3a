/*
 * Describes how a model stage runs on a QNN delegate: stage key, IO mode, VTCM size in MB, output
 * tensor names, HTP architecture, and the stub and skel library names.
 */
package app.relight

data class QnnRuntimeSpec private constructor(
    private val modelLabel: String,
    val delegateName: String,
    val stageKey: String,
    val ioMode: IoMode,
    val vtcmMb: Int,
    val outputTensorNames: List<String>,
    val htpArch: String,
    val stubLibraryName: String,
    val skelLibraryName: String
) {
    /**
     * This public constructor always sets the private model label to "Relight material", so
     * callers cannot choose it, yet the label still counts in equals, hashCode and toString.
     */
    constructor(
        delegateName: String,
        stageKey: String,
        ioMode: IoMode,
        vtcmMb: Int,
        outputTensorNames: List<String>,
        htpArch: String,
        stubLibraryName: String,
        skelLibraryName: String
    ) : this(
        "Relight material",
        delegateName,
        stageKey,
        ioMode,
        vtcmMb,
        outputTensorNames,
        htpArch,
        stubLibraryName,
        skelLibraryName
    )
}
