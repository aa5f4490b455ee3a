package app.codec

/** White-balance overrides applied when developing a RAW capture. */
public data class RawDevelopOverrides(
    public val whiteBalance: FloatArray?,
    public val whiteBalanceSource: String,
)
