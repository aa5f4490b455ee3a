/*
 * Pairs a fixed mode definition with the output ratio and LUT currently chosen, both mutable.
 */
package app.camera6

data class CameraModeRuntimeState(
    val definition: CameraModeDefinition,
    var outputRatio: OutputRatio,
    var lut: LutOption?,
)
