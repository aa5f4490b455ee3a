/*
 * Reads an image header for ImageDecoder, storing the source width and height in the two IntRefs
 * for the caller. It then picks a power-of-two sample size and forces a software-allocated bitmap.
 */
package app.relight.debug

import android.graphics.ImageDecoder
import android.graphics.ImageDecoder.ImageInfo
import android.graphics.ImageDecoder.OnHeaderDecodedListener
import kotlin.jvm.internal.Ref.IntRef

class SampleSizeHeaderListener(
    val width: IntRef,
    val height: IntRef,
) : OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        decoder: ImageDecoder,
        info: ImageInfo,
        source: ImageDecoder.Source,
    ) {
        width.element = info.size.width
        height.element = info.size.height
        var sampleSize = 1
        // Example: 5000x3000 gives 5000, then 2500, then 1250, so the sample size is 4. Integer
        // division means 4097 gives 2048 at sample size 2, which stops the loop.
        val largestDecodedEdge = maxOf(width.element, height.element)
        // If either dimension is zero or negative, the sample size stays 1.
        if (width.element > 0 && height.element > 0) {
            // Halve the decoded size until the longer edge is at most 2048 px.
            while (largestDecodedEdge / sampleSize > 2048) {
                sampleSize *= 2
            }
        }
        decoder.setTargetSampleSize(sampleSize)
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }
}
