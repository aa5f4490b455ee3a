/*
 * Holds the source indices and matching weights for one output coordinate on one axis. Equality,
 * hashing and text use array contents, not array identity.
 */
package app.relight

/** 一个输出坐标在单个轴上的采样描述 */
class LanczosAxisSample(val indices: IntArray, val weights: FloatArray) {
    override fun hashCode(): Int = indices.contentHashCode() * 31 + weights.contentHashCode()

    override fun toString(): String = "LanczosAxisSample(indices=${indices.contentToString()}, weights=${weights.contentToString()})"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LanczosAxisSample) return false
        return indices.contentEquals(other.indices) && weights.contentEquals(other.weights)
    }
}
