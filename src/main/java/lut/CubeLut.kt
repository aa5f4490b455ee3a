package lut

/**
 * A generated 3D LUT: the edge size, size³ RGB triples (red fastest) and the same table as .cube
 * text bytes. equals compares the arrays by reference.
 */
data class CubeLut(
    val size: Int,
    val data: FloatArray,
    val cubeBytes: ByteArray,
)
