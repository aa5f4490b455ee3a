/*
 * Decoded scalar samples with their domain bounds and raw-file hash.
 */
package lut

data class ScalarLutData(val values: FloatArray, val domainMin: Float, val domainMax: Float, val fileSha256: String)
