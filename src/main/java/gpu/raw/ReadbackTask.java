/*
 * Callable that lazily initializes the renderer held by BitmapTextureCache, then creates two
 * textures and a framebuffer for one resample and readback, and deletes all three whether the work
 * succeeds or throws.
 */
package gpu.raw;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * Resamples the source bitmap to the requested size on the GPU and reads the 8-bit result back
 * into an ARGB_8888 bitmap.
 */
public final class ReadbackTask implements Callable<Bitmap> {
    public final Bitmap sourceBitmap;
    public final int width;
    public final int height;

    public ReadbackTask(Bitmap sourceBitmap, int width, int height) {
        this.sourceBitmap = sourceBitmap;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap call() {
        Bitmap source = this.sourceBitmap;
        int width = this.width;
        int height = this.height;
        BitmapTextureCache.initRenderer();
        NormalFilter renderer = BitmapTextureCache.renderer;
        // If the renderer is still null after initRenderer, failing here happens before any GL
        // object exists, so nothing needs releasing.
        if (renderer == null) {
            throw new IllegalStateException("NormalFilterPipelineRenderer not initialized");
        }
        // A one-slot array because glGenFramebuffers writes the handle into it; 0 here and in the
        // texture variables means not yet created, which the cleanup checks rely on.
        int[] framebufferHandle = new int[1];
        int sourceTex = 0;
        int resampledTex = 0;
        Bitmap output;
        try {
            sourceTex = GpuDngDevelopHelper.createTextureFromBitmap(source, false);
            resampledTex = GpuDngDevelopHelper.createRgba8Texture(width, height);
            renderer.resample(sourceTex, resampledTex, source.getWidth(), source.getHeight(), width, height);
            // The resampled texture is attached to a new framebuffer because readPixelsBuffer is
            // given only the size, so this binding decides which pixels it reads.
            GLES20.glGenFramebuffers(1, framebufferHandle, 0);
            GLES20.glBindFramebuffer(36160, framebufferHandle[0]);
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, resampledTex, 0);
            ByteBuffer pixelBuf = GpuDngDevelopHelper.readPixelsBuffer(width, height);
            // copyPixelsFromBuffer needs at least width*height*4 bytes, e.g. 1024 x 768 needs
            // 3,145,728, one byte per RGBA channel.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuf);
            output = bitmap;
        } catch (Throwable t) {
            GLES20.glBindFramebuffer(36160, 0);
            if (framebufferHandle[0] != 0) {
                GLES20.glDeleteFramebuffers(1, framebufferHandle, 0);
            }
            if (sourceTex != 0) {
                GLES20.glDeleteTextures(1, new int[]{sourceTex}, 0);
            }
            if (resampledTex != 0) {
                GLES20.glDeleteTextures(1, new int[]{resampledTex}, 0);
            }
            throw t;
        }
        GLES20.glBindFramebuffer(36160, 0);
        if (framebufferHandle[0] != 0) {
            GLES20.glDeleteFramebuffers(1, framebufferHandle, 0);
        }
        GpuDngDevelopHelper.deleteTexture(sourceTex);
        GpuDngDevelopHelper.deleteTexture(resampledTex);
        return output;
    }
}
