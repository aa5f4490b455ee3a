package app.render

/** Captured white balance values. */
internal data class WhiteBalanceSnapshot(
    val temperature: Int?,
    val tint: Int?,
    val mode: String,
)
