/*
 * Each stage's texture is released as soon as the next stage has consumed it, and its variable is
 * reset to 0. The catch block deletes only nonzero handles and rethrows, so a freed texture is
 * never deleted twice. The final texture is handed to LanczosDeveloper.develop together with the
 * output transform.
 */
package gpu.raw;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Uploads the RGBA_F16 source, runs StreetRPipelineRenderer's LUT, effects and passthrough passes,
 * optionally hands the post-LUT and post-effects frames to the stage listener and the final frame to
 * the output consumer, and develops the result through RawGpuOutputRenderer.
 */
public final class RenderTask implements Callable<RawGpuRenderResult> {
    public final Bitmap sourceBitmap;
    public final float[] lutTable;
    public final int lutSize;
    public final boolean highlightMagentaRecovery;
    public final StageListener stageListener;
    public final BitmapConsumer outputConsumer;
    public final RawGpuOutputTransform outputTransform;

    public RenderTask(
            Bitmap sourceBitmap,
            float[] lutTable,
            int lutSize,
            boolean highlightMagentaRecovery,
            StageListener stageListener,
            BitmapConsumer outputConsumer,
            RawGpuOutputTransform outputTransform
    ) {
        this.sourceBitmap = sourceBitmap;
        this.lutTable = lutTable;
        this.lutSize = lutSize;
        this.highlightMagentaRecovery = highlightMagentaRecovery;
        this.stageListener = stageListener;
        this.outputConsumer = outputConsumer;
        this.outputTransform = outputTransform;
    }

    @Override
    public RawGpuRenderResult call() throws IOException {
        boolean applyMagenta = highlightMagentaRecovery;
        RawGpuOutputTransform transform = outputTransform;
        StreetRRuntime.initialize();
        GlPassRenderer renderer = StreetRRuntime.renderer;
        // Both runtime objects and the input format are checked before any texture is created, so
        // these failures leave nothing to clean up.
        if (renderer == null) {
            throw new IllegalStateException("StreetRPipelineRenderer not initialized");
        }
        RawOutputPasses rawRenderer = StreetRRuntime.pipeline;
        if (rawRenderer == null) {
            throw new IllegalStateException("RawGpuOutputRenderer not initialized");
        }
        Bitmap bitmap = sourceBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (bitmap.getConfig() != Bitmap.Config.RGBA_F16) {
            throw new IllegalArgumentException("StreetR requires RGBA_F16 input");
        }
        // The LUT texture is uploaded outside the try block and is in neither cleanup loop, so
        // this task never deletes it.
        int lutTex = StreetRRuntime.uploadLut(lutTable, lutSize);
        // Textures still owned by this task; released on failure.
        int sourceTex = 0;
        int postLutTex = 0;
        int postEffectsTex = 0;
        RawGpuRenderResult output;
        try {
            sourceTex = GpuDngDevelopHelper.uploadRgba16fBitmap(bitmap);
            postLutTex = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
            renderer.renderLut(sourceTex, lutTex, applyMagenta, postLutTex, width, height, lutSize);
            StageListener listener = stageListener;
            if (listener != null) {
                // Each readback uses the color space from StreetRRuntime.deferredValue; the bitmap
                // is recycled in finally even if the listener throws, so a listener must copy it
                // if it needs the pixels later.
                Bitmap postLutBmp = GpuDngDevelopHelper.readRgba16fFramebuffer(postLutTex, width, height, (ColorSpace) StreetRRuntime.deferredValue.getValue());
                try {
                    listener.onStage(EffectStage.PostLut, postLutBmp);
                } finally {
                    postLutBmp.recycle();
                }
            }
            // The source texture is not read after the LUT pass, so it is freed before the effects
            // pass allocates a second full-size float texture.
            GpuDngDevelopHelper.deleteTexture(sourceTex);
            sourceTex = 0;
            postEffectsTex = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
            renderer.renderVignette(postLutTex, postEffectsTex, width, height);
            if (listener != null) {
                Bitmap postEffectsBmp = GpuDngDevelopHelper.readRgba16fFramebuffer(postEffectsTex, width, height, (ColorSpace) StreetRRuntime.deferredValue.getValue());
                try {
                    listener.onStage(EffectStage.PostEffects, postEffectsBmp);
                } finally {
                    postEffectsBmp.recycle();
                }
            }
            // The passthrough pass writes the final frame back into the post-LUT texture.
            int passthrough = renderer.passthroughProgram;
            // Reusing postLutTex as the target avoids a third float texture; the magenta-recovery
            // flag is set between beginPass and drawQuad so this draw uses it, as the LUT pass
            // did.
            renderer.beginPass(passthrough, postLutTex, width, height);
            GlPassRenderer.bindSourceTexture(passthrough, postEffectsTex);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(passthrough, "uHighlightMagentaRecoveryEnabled"), applyMagenta ? 1 : 0);
            renderer.drawQuad(passthrough);
            // After the draw, postEffectsTex has no further reader, so it is freed and reset to 0.
            GpuDngDevelopHelper.deleteTexture(postEffectsTex);
            postEffectsTex = 0;
            BitmapConsumer consumer = outputConsumer;
            if (consumer != null) {
                Bitmap finalBmp = GpuDngDevelopHelper.readRgba16fFramebuffer(postLutTex, width, height, (ColorSpace) StreetRRuntime.deferredValue.getValue());
                try {
                    consumer.accept(finalBmp);
                } finally {
                    finalBmp.recycle();
                }
            }
            // From here on the final texture is no longer released by this task.
            int finalTex = postLutTex;
            // Resetting to 0 before develop keeps the catch block from deleting finalTex if
            // develop throws.
            postLutTex = 0;
            output = LanczosDeveloper.develop(rawRenderer, finalTex, width, height, transform, (ColorSpace) StreetRRuntime.deferredValue.getValue());
        } catch (Throwable t) {
            // An IOException from the listener or consumer and any unchecked failure all pass
            // through here; only handles still nonzero are deleted, then the Throwable is
            // rethrown.
            for (int tex : new int[]{sourceTex, postLutTex, postEffectsTex}) {
                if (tex != 0) {
                    GLES20.glDeleteTextures(1, new int[]{tex}, 0);
                }
            }
            throw t;
        }
        // On success all three handles have already been reset to 0 by this point.
        for (int tex : new int[]{sourceTex, postLutTex, postEffectsTex}) {
            GpuDngDevelopHelper.deleteTexture(tex);
        }
        return output;
    }
}
