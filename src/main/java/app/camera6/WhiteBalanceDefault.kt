/*
 * White-balance starting values for a mode; DEFAULT is auto with no temperature or tint set.
 */
package app.camera6

data class WhiteBalanceDefault(
    val mode: WhiteBalanceMode,
    val temperature: Int?,
    val tint: Int?,
) {
    companion object {
        val DEFAULT = WhiteBalanceDefault(
            mode = WhiteBalanceMode.Auto,
            temperature = null,
            tint = null,
        )
    }
}
