/*
 * Parsed 3D LUT: flat RGB floats, title, domain bounds, canonical hash.
 */
package lut

data class CubeLutData(
    val size: Int,
    val data: FloatArray,
    val title: String?,
    val domainMin: FloatArray,
    val domainMax: FloatArray,
    val canonicalSha256: String,
)
