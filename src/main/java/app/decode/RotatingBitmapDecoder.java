/*
 * Decodes a camera image buffer into a Bitmap through the ImageBufferDecoder base, with the
 * behavior picked by mode. Mode 0 returns the base result unchanged. Only when the base yields
 * null does it decode the bytes itself with BitmapFactory, rotate them by the policy's
 * rotationDegrees and then apply its EXIF orientation. Any other mode applies EXIF orientation to
 * the base result and has no fallback.
 */
package app.decode;

import app.camera.overlay.FixedPositionSupplier;

import ai.ellalin.lumaq.diagnostics.ImageBufferDecoder;

import app.imaging.RelightSupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class RotatingBitmapDecoder extends ImageBufferDecoder {
    public final int mode;

    public RotatingBitmapDecoder(FixedPositionSupplier fixedPositionSupplier, int mode) {
        super(fixedPositionSupplier, 6);
        this.mode = mode;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, CameraPolicy cameraQuality) {
        switch (this.mode) {
            case 0:
                Bitmap bitmap = super.decode(byteBuffer, cameraQuality);
                if (bitmap == null) {
                    // Fall back to BitmapFactory, then apply rotation and EXIF orientation
                    int remaining = byteBuffer.remaining();
                    byte[] bytes = new byte[remaining];
                    byteBuffer.get(bytes);
                    ((Buffer) byteBuffer).rewind();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmapDecodeByteArray = BitmapFactory.decodeByteArray(bytes, 0, remaining, options);
                    // Bytes BitmapFactory cannot decode give null here rather than an exception,
                    // and that null is returned.
                    if (bitmapDecodeByteArray == null) {
                        return null;
                    }
                    if (cameraQuality.rotationDegrees != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(cameraQuality.rotationDegrees);
                        // filter true smooths the resample; for example a 4000x3000 decode with
                        // rotationDegrees 90 comes out 3000x4000, and EXIF orientation is applied
                        // after this rotation.
                        Bitmap bitmapCreateBitmap = Bitmap.createBitmap(bitmapDecodeByteArray, 0, 0, bitmapDecodeByteArray.getWidth(), bitmapDecodeByteArray.getHeight(), matrix, true);
                        // The unrotated bitmap is freed at once, since only the rotated copy is
                        // returned.
                        bitmapDecodeByteArray.recycle();
                        return RelightSupport.applyExifOrientation(bitmapCreateBitmap, cameraQuality.exifOrientation);
                    }
                    return RelightSupport.applyExifOrientation(bitmapDecodeByteArray, cameraQuality.exifOrientation);
                }
                return bitmap;
            default:
                Bitmap decoded = super.decode(byteBuffer, cameraQuality);
                // A null from the base passes straight through; orientation is applied only to a
                // real bitmap.
                return decoded == null ? null : RelightSupport.applyExifOrientation(decoded, cameraQuality.exifOrientation);
        }
    }
}
