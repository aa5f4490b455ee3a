/*
 * Carries a bracket mode, its EV offsets and metadata, printed as Result(...) by toString.
 */
package app.codec

data class BracketResult(
    val mode: HdrBracketType,
    val evOffsets: List<Float>,
    val metadata: Map<String, Any?>,
) {
    override fun toString(): String =
        "Result(mode=$mode, evOffsets=$evOffsets, metadata=$metadata)"
}
