/*
 * Runs one GPU grading pass over a developed RGBA_F16 Display P3 bitmap as a Callable returning a
 * RawGpuRenderResult. call() initializes the shared RenderResources state and then chains
 * textures: a spin pass, a LUT grade, grain, and a glow built by downscaling, blurring twice and
 * upscaling. Stage frames go to the listener through RenderResources.drawToBitmap, and the graded
 * texture is finally passed to LanczosDeveloper.develop. Each intermediate texture id lives in a
 * local that is zeroed once freed, so the catch block frees only what is still held.
 */
package gpu.raw;

import android.graphics.Bitmap;
import android.graphics.ColorSpace;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.concurrent.Callable;

import kotlin.text.StringsExtKt;

public final class CcdrRenderTask implements Callable {
   public final Bitmap inputBitmap;
   public final Bitmap auxBitmap;
   public final Bitmap lutBitmap;
   public final boolean highQuality;
   public final StageListener stageListener;
   /**
    * May be null, in which case no output bitmap is read back; the bitmap it receives is recycled
    * as soon as accept returns or throws, so it must not be kept.
    */
   public final BitmapConsumer outputCallback;
   public final RawGpuOutputTransform renderParams;

   public CcdrRenderTask(Bitmap inputBitmap, Bitmap auxBitmap, Bitmap lutBitmap, boolean highQuality, StageListener stageListener, BitmapConsumer outputCallback, RawGpuOutputTransform renderParams) {
      this.inputBitmap = inputBitmap;
      this.auxBitmap = auxBitmap;
      this.lutBitmap = lutBitmap;
      this.highQuality = highQuality;
      this.stageListener = stageListener;
      this.outputCallback = outputCallback;
      this.renderParams = renderParams;
   }

   @Override
   public final Object call() throws IOException {
      boolean highQuality = this.highQuality;
      StageListener stageListener = this.stageListener;
      RawGpuOutputTransform renderParams = this.renderParams;
      // initialize must run before the static passes are read; if either is still null afterwards,
      // the task fails with IllegalStateException before any texture is made.
      RenderResources.initialize();
      GlEffectPasses passes = RenderResources.effectPasses;
      if (passes == null) {
         throw new IllegalStateException("CcdrPipelineRenderer not initialized");
      } else {
         RawOutputPasses outputPasses = RenderResources.lutRenderer;
         if (outputPasses == null) {
            throw new IllegalStateException("RawGpuOutputRenderer not initialized");
         } else {
            ColorSpace displayP3 = RenderResources.displayP3ColorSpace;
            Bitmap input = this.inputBitmap;
            int width = input.getWidth();
            int height = input.getHeight();
            if (input.getConfig() != Bitmap.Config.RGBA_F16) {
               throw new IllegalArgumentException("CCDR requires RGBA_F16 input");
            } else {
               ColorSpace colorSpace = input.getColorSpace();
               // The name check runs only when the ids differ, and a missing color space always
               // fails.
               if (colorSpace == null || colorSpace.getId() != displayP3.getId()) {
                  // a different Display P3 instance is accepted by name
                  ColorSpace inputColorSpace = input.getColorSpace();
                  String name;
                  if (inputColorSpace == null || (name = inputColorSpace.getName()) == null || !StringsExtKt.n(name, "Display P3")) {
                     throw new IllegalArgumentException("CCDR requires Display P3 developed pixels");
                  }
               }

               // The aux and LUT textures come from RenderResources.textureFor and are not deleted
               // here, unlike the eight pass textures declared below.
               int auxTexture = RenderResources.textureFor(this.auxBitmap);
               Bitmap lut = this.lutBitmap;
               int lutTexture = RenderResources.textureFor(lut);
               // Zero marks a slot that holds no texture; each slot is reset to 0 right after its
               // texture is deleted, so the cleanup arrays never delete an id twice.
               int source = 0;
               int preLut = 0;
               int graded = 0;
               int grain = 0;
               int downsampled = 0;
               int blurredH = 0;
               int blurredV = 0;
               int glow = 0;

               try {
                  source = GpuDngDevelopHelper.uploadRgba16fBitmap(input);
                  preLut = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  // The spin program reads source on unit 0 and draws into preLut; source is freed
                  // only after the StylePreLut snapshot is drawn.
                  passes.beginPass(passes.spinProgram, preLut, width, height);
                  GlEffectPasses.bindTextureUniform(passes.spinProgram, "uSource", source, 0);
                  passes.drawQuad(passes.spinProgram);
                  RenderResources.drawToBitmap(stageListener, EffectStage.StylePreLut, preLut, width, height);
                  GpuDngDevelopHelper.deleteTexture(source);
                  source = 0;
                  graded = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  // applyLut is given the LUT bitmap's own width and height plus highQuality, with
                  // graded as its target.
                  GlEffectPasses.applyLut(passes, preLut, lutTexture, graded, width, height, lut.getWidth(), lut.getHeight(), highQuality);
                  RenderResources.drawToBitmap(stageListener, EffectStage.PostLut, graded, width, height);
                  GpuDngDevelopHelper.deleteTexture(preLut);
                  preLut = 0;
                  grain = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  passes.applyGrain(graded, auxTexture, grain, width, height);
                  // the glow is blurred at a fifth of the image size
                  int smallWidth = Math.max(1, (int)(float)Math.rint(width * 0.2F));
                  int smallHeight = Math.max(1, (int)(float)Math.rint(height * 0.2F));
                  downsampled = GpuDngDevelopHelper.createRgba16fTexture(smallWidth, smallHeight, true);
                  blurredH = GpuDngDevelopHelper.createRgba16fTexture(smallWidth, smallHeight, true);
                  blurredV = GpuDngDevelopHelper.createRgba16fTexture(smallWidth, smallHeight, true);
                  glow = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  passes.beginPass(passes.copyProgram, downsampled, smallWidth, smallHeight);
                  GlEffectPasses.bindTextureUniform(passes.copyProgram, "uSource", grain, 0);
                  passes.drawQuad(passes.copyProgram);
                  // The radius scales with the shorter side against 3024: a 4032 x 3024 image gets
                  // 3024 / 3024 * 20 = 20, a 1512 side gets 10, and a 50 side would get about
                  // 0.33, which is raised to the 0.5 floor.
                  float blurRadius = Math.max(Math.min(width, height) / 3024.0F * 20.0F, 0.5F);
                  // Separable blur at the small size: the first pass gets the factors 1 and 0 and
                  // writes blurredH, and the second gets 0 and 1 and writes blurredV.
                  passes.applyBlur(downsampled, 1.0F, blurredH, 0.0F, smallWidth, blurRadius, smallHeight);
                  passes.applyBlur(blurredH, 0.0F, blurredV, 1.0F, smallWidth, blurRadius, smallHeight);
                  passes.beginPass(passes.upscaleProgram, glow, width, height);
                  GlEffectPasses.bindTextureUniform(passes.upscaleProgram, "uSource", blurredV, 0);
                  GLES20.glUniform2f(GLES20.glGetUniformLocation(passes.upscaleProgram, "uSourceSize"), smallWidth, smallHeight);
                  passes.drawQuad(passes.upscaleProgram);
                  GpuDngDevelopHelper.deleteTexture(downsampled);
                  downsampled = 0;
                  GpuDngDevelopHelper.deleteTexture(blurredH);
                  blurredH = 0;
                  GpuDngDevelopHelper.deleteTexture(blurredV);
                  blurredV = 0;
                  // Only the small blur textures are freed before applyGlow, which receives grain,
                  // glow and graded; grain and glow are freed right after it.
                  passes.applyGlow(grain, glow, graded, width, height);
                  GpuDngDevelopHelper.deleteTexture(grain);
                  grain = 0;
                  GpuDngDevelopHelper.deleteTexture(glow);
                  glow = 0;
                  RenderResources.drawToBitmap(stageListener, EffectStage.PostEffects, graded, width, height);
                  BitmapConsumer consumer = this.outputCallback;
                  if (consumer != null) {
                     // Read back in Display P3 and recycled in finally, even if accept throws.
                     Bitmap bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(graded, width, height, displayP3);

                     try {
                        consumer.accept(bitmap);
                     } finally {
                        bitmap.recycle();
                     }
                  }

                  // the graded texture is handed over to the output renderer
                  int output = graded;
                  // With graded zeroed, neither the sweep below nor the catch block deletes the
                  // texture handed to develop, even if develop throws.
                  graded = 0;
                  RawGpuRenderResult result = LanczosDeveloper.develop(outputPasses, output, width, height, renderParams, displayP3);
                  int[] textures = {source, preLut, graded, grain, downsampled, blurredH, blurredV, glow};

                  for(int index = 0; index < textures.length; ++index) {
                     GpuDngDevelopHelper.deleteTexture(textures[index]);
                  }

                  return result;
               } catch (Throwable error) {
                  // release every texture still owned by this pass before rethrowing
                  int[] textures = {source, preLut, graded, grain, downsampled, blurredH, blurredV, glow};

                  for(int index = 0; index < textures.length; ++index) {
                     int texture = textures[index];
                     if (texture != 0) {
                        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                     }
                  }

                  throw error;
               }
            }
         }
      }
   }
}
