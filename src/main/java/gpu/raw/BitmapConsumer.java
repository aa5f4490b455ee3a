/*
 * Receives a finished bitmap; RenderTask recycles it once accept returns.
 */
package gpu.raw;

import android.graphics.Bitmap;

import java.io.IOException;

@FunctionalInterface
public interface BitmapConsumer {
    void accept(Bitmap bitmap) throws IOException;
}
