/*
 * Configures each ImageDecoder once the image header is read. Output is set to sRGB with a
 * software allocator, and the header's width and height go on with the owner's fixed position when
 * a supplier is set.
 */
package app.decode;

import app.camera.overlay.FixedPositionSupplier;

import ai.ellalin.lumaq.diagnostics.ImageBufferDecoder;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderColorSpaceListener implements ImageDecoder.OnHeaderDecodedListener {
    public final ImageBufferDecoder owner;

    public HeaderColorSpaceListener(ImageBufferDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        // 1 is ImageDecoder.ALLOCATOR_SOFTWARE, so the result is not a hardware bitmap and its
        // pixels stay readable.
        imageDecoder.setAllocator(1);
        FixedPositionSupplier fixedPositionSupplier = (FixedPositionSupplier) this.owner.positionSupplier;
        // Skipped when the owner holds no position supplier; the decode still proceeds with the
        // colour space and allocator set above.
        if (fixedPositionSupplier != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.b(size.getWidth(), size.getHeight(), fixedPositionSupplier.position);
        }
    }
}
