package app.camera3

import android.graphics.ImageDecoder

/**
 * Header listener for ImageDecoder: the bitmap is decoded into a software, mutable allocation, so
 * its pixels can be read and copied.
 */
class BitmapDecoderListener(val kind: Int) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        decoder.isMutableRequired = true
    }
}
