package ai.ellalin.lumaq.diagnostics;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.decode.CameraPolicy;
import app.decode.HeaderColorSpaceListener;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an encoded image buffer with the platform ImageDecoder (sRGB, software memory, the size
 * reported to positionSupplier's engine); subclasses add orientation.
 */
public class ImageBufferDecoder {
    public final Object positionSupplier;
    public final int kind;

    public ImageBufferDecoder(Object positionSupplier, int kind) {
        this.positionSupplier = positionSupplier;
        this.kind = kind;
    }

    /** Null when the platform decoder cannot read the buffer. */
    public Bitmap decode(ByteBuffer buffer, CameraPolicy policy) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(buffer), new HeaderColorSpaceListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
