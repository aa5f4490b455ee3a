/*
 * Aspect ratio as short and long sides; the 4x3 option stores short side 3, long side 4.
 */
package app.render

data class OutputRatioOption constructor(val id: String, val shortSide: Int, val longSide: Int) {
    companion object {
        val RATIO_2_3: OutputRatioOption = OutputRatioOption(id = "2x3", shortSide = 2, longSide = 3)
        val RATIO_4_3: OutputRatioOption = OutputRatioOption(id = "4x3", shortSide = 3, longSide = 4)
    }
}
