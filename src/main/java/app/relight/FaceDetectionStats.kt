/*
 * Records one face-detection run: input width and height, number of faces found, elapsed
 * milliseconds and a nullable error message.
 */
package app.relight

data class FaceDetectionStats(
    val inputWidth: Int,
    val inputHeight: Int,
    val faceCount: Int,
    val elapsedMs: Long,
    val error: String?
) {
    override fun toString(): String =
        "MlKitFaceDetectionStats(inputWidth=$inputWidth, inputHeight=$inputHeight, faceCount=$faceCount, " +
            "elapsedMs=$elapsedMs, error=$error)"
}
