/*
 * Receives intermediate stage bitmaps; RenderTask recycles each once onStage returns.
 */
package gpu.raw;

import android.graphics.Bitmap;

import java.io.IOException;

@FunctionalInterface
public interface StageListener {
    void onStage(EffectStage effectStage, Bitmap bitmap) throws IOException;
}
