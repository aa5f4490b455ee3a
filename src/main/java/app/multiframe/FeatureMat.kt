/*
 * Pairs an OpenCV matrix with a scale value; release frees the matrix's native memory.
 */
package app.multiframe

import org.opencv.core.Mat

data class FeatureMat(val mat: Mat, val scale: Double) {
    fun release() = mat.release()
}
