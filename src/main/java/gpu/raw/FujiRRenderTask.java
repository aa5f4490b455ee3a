/*
 * Runs one GPU grading pass over an RGBA_F16 bitmap as a Callable returning a RawGpuRenderResult.
 * call() initializes the shared FilmPipeline state, uploads the source and builds mask, reference
 * and three LUT textures. It then chains a masked base pass, blur and delta passes, a combine
 * pass, and a final pass using two cube LUTs and a scalar LUT. The result is snapshotted as
 * StylePreLut, graded against the reference texture, snapshotted as PostLut, optionally handed to
 * the output callback and passed to LanczosDeveloper.develop, with every readback in
 * FilmPipeline.extendedSrgb.
 */
package gpu.raw;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import lut.CubeLutData;
import lut.ScalarLutData;

public final class FujiRRenderTask implements Callable {
   public final Bitmap sourceBitmap;
   public final Bitmap maskBitmap;
   public final Bitmap referenceBitmap;
   public final CubeLutData gradeA;
   public final ScalarLutData gradeParams;
   public final CubeLutData gradeB;
   public final boolean preserveHighlights;
   public final StageListener stageListener;
   /**
    * May be null; the read-back bitmap it gets is recycled after accept, so it must not be kept.
    */
   public final BitmapConsumer outputCallback;
   public final RawGpuOutputTransform renderParams;

   public FujiRRenderTask(Bitmap sourceBitmap, Bitmap maskBitmap, Bitmap referenceBitmap, CubeLutData gradeA, ScalarLutData gradeParams, CubeLutData gradeB, boolean preserveHighlights, StageListener stageListener, BitmapConsumer outputCallback, RawGpuOutputTransform renderParams) {
      this.sourceBitmap = sourceBitmap;
      this.maskBitmap = maskBitmap;
      this.referenceBitmap = referenceBitmap;
      this.gradeA = gradeA;
      this.gradeParams = gradeParams;
      this.gradeB = gradeB;
      this.preserveHighlights = preserveHighlights;
      this.stageListener = stageListener;
      this.outputCallback = outputCallback;
      this.renderParams = renderParams;
   }

   @Override
   public final Object call() throws IOException {
      boolean preserveHighlights = this.preserveHighlights;
      RawGpuOutputTransform renderParams = this.renderParams;
      ExecutorService executor = FilmPipeline.renderExecutor;
      FilmPipeline.initialize();
      FujiRPasses passes = FilmPipeline.shaderSources;
      if (passes == null) {
         throw new IllegalStateException("FujiRPipelineRenderer not initialized");
      } else {
         RawOutputPasses outputPasses = FilmPipeline.framePass;
         if (outputPasses == null) {
            throw new IllegalStateException("RawGpuOutputRenderer not initialized");
         } else {
            Bitmap input = this.sourceBitmap;
            int width = input.getWidth();
            int height = input.getHeight();
            // Unlike CcdrRenderTask, no color space check is made here.
            if (input.getConfig() != Bitmap.Config.RGBA_F16) {
               throw new IllegalArgumentException("FujiR requires RGBA_F16 input");
            } else {
               // The mask, reference and three LUT textures built here are not in the cleanup
               // arrays, so this method never deletes them; source is, and it is freed after the
               // base pass.
               int source = GpuDngDevelopHelper.uploadRgba16fBitmap(input);
               int maskTexture = FilmPipeline.bitmapTexture(this.maskBitmap, 4);
               Bitmap reference = this.referenceBitmap;
               int referenceTexture = FilmPipeline.bitmapTexture(reference, 6);
               CubeLutData gradeA = this.gradeA;
               int gradeATexture = FilmPipeline.lutCube(gradeA.getData(), gradeA.getSize());
               ScalarLutData gradeParams = this.gradeParams;
               int scalarTexture = FilmPipeline.lutTexture(gradeParams.getValues());
               CubeLutData gradeB = this.gradeB;
               int gradeBTexture = FilmPipeline.lutCube(gradeB.getData(), gradeB.getSize());
               // Zero marks an empty slot; each slot is reset to 0 right after deletion, so the
               // cleanup arrays never delete an id twice.
               int base = 0;
               int blurred = 0;
               int delta = 0;
               int combined = 0;
               int preLut = 0;
               int graded = 0;

               try {
                  base = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  passes.beginPass(passes.baseProgram, base, width, height);
                  FujiRPasses.bindSampler(passes.baseProgram, "uSource", source, 0);
                  FujiRPasses.bindSampler(passes.baseProgram, "uMask", maskTexture, 1);
                  // The base pass reads source on unit 0 and the mask on unit 1, with uPrePower
                  // fixed at 3.162278.
                  GLES20.glUniform1f(GLES20.glGetUniformLocation(passes.baseProgram, "uPrePower"), 3.162278F);
                  passes.drawQuad(passes.baseProgram);
                  GpuDngDevelopHelper.deleteTexture(source);
                  source = 0;
                  // offset = sqrt(3) * 4 / 2, about 1.732 * 4 / 2 = 3.464; the combine pass gets
                  // both it and its negation, while the delta pass gets only the positive value.
                  final float offset = (float)(Math.sqrt(3.0) * 4.0F / 2.0);
                  final float negativeOffset = -offset;
                  blurred = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  // Blur and delta both read base, so base is freed only after both have drawn.
                  passes.applyBlurPass(base, blurred, width, height);
                  delta = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  passes.applyDeltaPass(base, offset, delta, width, height);
                  GpuDngDevelopHelper.deleteTexture(base);
                  base = 0;
                  combined = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  // Combine reads blurred and delta, which are freed right after it.
                  passes.applyCombinePass(blurred, delta, combined, width, height, offset, negativeOffset);
                  GpuDngDevelopHelper.deleteTexture(blurred);
                  blurred = 0;
                  GpuDngDevelopHelper.deleteTexture(delta);
                  delta = 0;
                  // preLut is the only texture created with the last argument false;
                  // applyFinalPass gets each cube LUT's size and the domain bounds of the scalar
                  // LUT and gradeB.
                  preLut = GpuDngDevelopHelper.createRgba16fTexture(width, height, false);
                  passes.applyFinalPass(combined, gradeATexture, gradeA.getSize(), scalarTexture, gradeParams.getDomainMin(), gradeParams.getDomainMax(), gradeBTexture, gradeB.getSize(), gradeB.getDomainMin(), gradeB.getDomainMax(), preLut, width, height);
                  GpuDngDevelopHelper.deleteTexture(combined);
                  combined = 0;
                  EffectStage preLutStage = EffectStage.StylePreLut;
                  StageListener listener = this.stageListener;
                  // With no listener, neither stage snapshot is read back; each snapshot bitmap is
                  // recycled in finally, even if onStage throws.
                  if (listener != null) {
                     Bitmap bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(preLut, width, height, FilmPipeline.extendedSrgb);

                     try {
                        listener.onStage(preLutStage, bitmap);
                     } finally {
                        bitmap.recycle();
                     }
                  }

                  graded = GpuDngDevelopHelper.createRgba16fTexture(width, height, true);
                  // The reference bitmap's own width and height are passed with
                  // preserveHighlights, with graded as the target; preLut is freed afterwards.
                  FujiRPasses.applyLut(passes, preLut, referenceTexture, graded, width, height, reference.getWidth(), reference.getHeight(), preserveHighlights);
                  GpuDngDevelopHelper.deleteTexture(preLut);
                  preLut = 0;
                  EffectStage postLutStage = EffectStage.PostLut;
                  if (listener != null) {
                     Bitmap bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(graded, width, height, FilmPipeline.extendedSrgb);

                     try {
                        listener.onStage(postLutStage, bitmap);
                     } finally {
                        bitmap.recycle();
                     }
                  }

                  BitmapConsumer consumer = this.outputCallback;
                  if (consumer != null) {
                     // The consumer gets its own readback of graded, separate from the PostLut
                     // snapshot.
                     Bitmap bitmap = GpuDngDevelopHelper.readRgba16fFramebuffer(graded, width, height, FilmPipeline.extendedSrgb);

                     try {
                        consumer.accept(bitmap);
                     } finally {
                        bitmap.recycle();
                     }
                  }

                  // the graded texture is handed over to the output renderer
                  int output = graded;
                  // With graded zeroed, neither the sweep below nor the catch block deletes the
                  // texture handed to develop.
                  graded = 0;
                  RawGpuRenderResult result = LanczosDeveloper.develop(outputPasses, output, width, height, renderParams, FilmPipeline.extendedSrgb);
                  int[] textures = {source, base, blurred, delta, combined, preLut, graded};

                  for(int index = 0; index < textures.length; ++index) {
                     GpuDngDevelopHelper.deleteTexture(textures[index]);
                  }

                  return result;
               } catch (Throwable error) {
                  // release every texture still owned by this pass before rethrowing
                  int[] textures = {source, base, blurred, delta, combined, preLut, graded};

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
