/*
 * Turns an image file into a model input tensor. It builds a ByteBuffer when kind is 0 and a float
 * array for any other kind. For a three-channel NCHW tensor it first tries native preprocessors
 * and falls back to decoding a Bitmap when one throws IOException; every other layout goes
 * straight to the Bitmap path. The NativeInputSpec supplies the file, decode size, rotation and
 * resize metadata, and the NormalMapInference instance supplies the cancellation signal and the
 * Bitmap-based preprocessors. Each result carries the resize metadata and output transform it was
 * built with, plus timing when a native path produced it.
 */
package app.relight;

import ai.ellalin.lumaq.relight.RelightCancellationSignal;
import ai.ellalin.lumaq.relight.RelightInputPreprocessor;

import android.graphics.Bitmap;

import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function0;

public final class PreprocessTask implements Function0<Object> {
    /**
     * Chooses the branch in invoke: 0 builds a PreparedByteBufferInput, and any other value builds
     * a PreparedFloatArrayInput.
     */
    public final int kind;
    public final NormalMapInference loader;
    public final NativeInputSpec request;
    public final File file;
    public final ModelGeometry options;
    /**
     * Only its input tensor is read. That tensor's layout, channel count and elementCount choose
     * the path and size the buffer or array.
     */
    public final MaterialModelIoMetadata input;

    public PreprocessTask(NormalMapInference normalMapInference, NativeInputSpec nativeInputSpec, File file, ModelGeometry modelGeometry, MaterialModelIoMetadata materialModelIoMetadata, int kind) {
        this.kind = kind;
        this.loader = normalMapInference;
        this.request = nativeInputSpec;
        this.file = file;
        this.options = modelGeometry;
        this.input = materialModelIoMetadata;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                NativeInputSpec nativeInputSpec = this.request;
                OutputTransform outputTransform = nativeInputSpec.outputTransform;
                ResizeMeta meta = nativeInputSpec.meta;
                File sourceFile = nativeInputSpec.file;
                MaterialIoTensor tensor = this.input.input;
                // The tensor is checked before either path is chosen, so this runs ahead of any
                // decoding.
                NormalMapInference.checkMaterialInput(tensor);
                int elementCount = tensor.elementCount;
                NormalMapInference loader = this.loader;
                PreparedByteBufferInput preparedByteBufferInput;
                // Only NCHW with exactly three channels gets the native attempts. Any other layout
                // or channel count decodes a Bitmap directly.
                if (tensor.layout == TensorLayout.NCHW && tensor.channels == 3) {
                    RelightCancellationSignal relightCancellationSignal = loader.cancellationSignal;
                    // Each native attempt is wrapped in a labelled cancellation check before and
                    // after it, so a cancelled job stops before allocating or right after the
                    // native work finishes.
                    relightCancellationSignal.throwIfCancelled("decode_preprocess_gpu_nchw_start");
                    NormalMapInference.checkNchwFloatInput(tensor);
                    // Each attempt allocates a fresh buffer of elementCount floats, so a failed
                    // GPU attempt leaves no partial data in the buffer the CPU attempt uses.
                    ByteBuffer allocateFloatBuffer = NormalMapInference.allocateFloatBuffer(elementCount);
                    try {
                        // The native call fills the buffer in place. It takes the decode size and
                        // rotation flag from the spec, and the scaled size and left/top padding
                        // from its ResizeMeta.
                        GpuTiming gpuTiming = RelightInputPreprocessor.INSTANCE.preprocessToNchwBufferGpu(sourceFile, nativeInputSpec.isExr, nativeInputSpec.decodeWidth, nativeInputSpec.decodeHeight, nativeInputSpec.rotateCcw, meta.scaledWidth, meta.scaledHeight, meta.padLeft, meta.padTop, allocateFloatBuffer);
                        // Rewinding sets the position back to zero, so a reader starts at the
                        // first float whatever position the native call left.
                        allocateFloatBuffer.rewind();
                        relightCancellationSignal.throwIfCancelled("decode_preprocess_gpu_nchw_complete");
                        // GPU timing goes in the last slot and stage timing is null; the CPU
                        // native result below swaps the two.
                        return new PreparedByteBufferInput(allocateFloatBuffer, meta, outputTransform, null, gpuTiming);
                    } catch (IOException e) {
                        // Only IOException is caught here. Any other exception from the native
                        // call or the cancellation check leaves invoke instead of falling back.
                        Logger.log(5, "NormalMapInference", "GPU CPU-RGBA NCHW decode_preprocess failed; fallback to CPU path: " + sourceFile.getAbsolutePath(), e);
                    }
                    // Reached only when the GPU attempt threw IOException. It repeats the
                    // cancellation checks, validation and allocation for the CPU native
                    // preprocessor.
                    relightCancellationSignal.throwIfCancelled("decode_preprocess_nchw_start");
                    NormalMapInference.checkNchwFloatInput(tensor);
                    ByteBuffer allocateFloatBuffer2 = NormalMapInference.allocateFloatBuffer(elementCount);
                    try {
                        StageTiming preprocessToNchwBuffer = RelightInputPreprocessor.INSTANCE.preprocessToNchwBuffer(sourceFile, nativeInputSpec.isExr, nativeInputSpec.decodeWidth, nativeInputSpec.decodeHeight, nativeInputSpec.rotateCcw, meta.scaledWidth, meta.scaledHeight, meta.padLeft, meta.padTop, allocateFloatBuffer2);
                        allocateFloatBuffer2.rewind();
                        relightCancellationSignal.throwIfCancelled("decode_preprocess_nchw_complete");
                        return new PreparedByteBufferInput(allocateFloatBuffer2, meta, outputTransform, preprocessToNchwBuffer, null);
                    } catch (IOException e) {
                        Logger.log(5, "NormalMapInference", "native NCHW decode_preprocess failed; fallback to Bitmap path: " + sourceFile.getAbsolutePath(), e);
                    }
                    // Last resort for NCHW input. The metadata and output transform here come from
                    // the decode result, not from the spec used by the native attempts.
                    DecodedInput decodeSourceBitmap = NormalMapInference.decodeSourceBitmap(sourceFile, this.file, this.options);
                    Bitmap bitmap = decodeSourceBitmap.bitmap;
                    try {
                        preparedByteBufferInput = new PreparedByteBufferInput(loader.preprocessNchwBuffer(bitmap, decodeSourceBitmap.meta, this.options, tensor), decodeSourceBitmap.meta, decodeSourceBitmap.outputTransform, null, null);
                    } finally {
                        // Recycling in finally frees the Bitmap's pixels even if preprocessing
                        // throws.
                        bitmap.recycle();
                    }
                } else {
                    // Tensors that are not three-channel NCHW skip native code and use the
                    // loader's general float preprocessor.
                    DecodedInput decodeSourceBitmap = NormalMapInference.decodeSourceBitmap(sourceFile, this.file, this.options);
                    Bitmap bitmap = decodeSourceBitmap.bitmap;
                    try {
                        preparedByteBufferInput = new PreparedByteBufferInput(loader.preprocessFloatBuffer(bitmap, decodeSourceBitmap.meta, this.options, tensor), decodeSourceBitmap.meta, decodeSourceBitmap.outputTransform, null, null);
                    } finally {
                        bitmap.recycle();
                    }
                }
                return preparedByteBufferInput;
            }
            // Every kind other than 0 applies the same layout test but makes only one native
            // attempt, and it returns a float array instead of a ByteBuffer.
            default: {
                NativeInputSpec nativeInputSpec2 = this.request;
                File file2 = nativeInputSpec2.file;
                MaterialIoTensor tensor = this.input.input;
                NormalMapInference.checkMaterialInput(tensor);
                NormalMapInference loader = this.loader;
                PreparedFloatArrayInput preparedFloatArrayInput;
                if (tensor.layout == TensorLayout.NCHW && tensor.channels == 3) {
                    RelightCancellationSignal relightCancellationSignal3 = loader.cancellationSignal;
                    relightCancellationSignal3.throwIfCancelled("decode_preprocess_cpu_nchw_start");
                    NormalMapInference.checkNchwFloatInput(tensor);
                    // The array is sized from elementCount and filled in place. An array has no
                    // position, so no rewind is needed.
                    float[] fArr = new float[tensor.elementCount];
                    try {
                        RelightInputPreprocessor instance2 = RelightInputPreprocessor.INSTANCE;
                        ResizeMeta meta3 = nativeInputSpec2.meta;
                        StageTiming preprocessToFloatArray = instance2.preprocessToFloatArray(file2, nativeInputSpec2.isExr, nativeInputSpec2.decodeWidth, nativeInputSpec2.decodeHeight, nativeInputSpec2.rotateCcw, meta3.scaledWidth, meta3.scaledHeight, meta3.padLeft, meta3.padTop, fArr);
                        relightCancellationSignal3.throwIfCancelled("decode_preprocess_cpu_nchw_complete");
                        preparedFloatArrayInput = new PreparedFloatArrayInput(fArr, meta3, nativeInputSpec2.outputTransform, preprocessToFloatArray);
                    } catch (IOException e5) {
                        Logger.log(5, "NormalMapInference", "native CPU NCHW decode_preprocess failed; fallback to Bitmap path: " + file2.getAbsolutePath(), e5);
                        // The Bitmap fallback runs inside the catch block, so exceptions thrown by
                        // the fallback itself are not caught and propagate out of invoke.
                        DecodedInput decodeSourceBitmap4 = NormalMapInference.decodeSourceBitmap(file2, this.file, this.options);
                        ResizeMeta meta4 = decodeSourceBitmap4.meta;
                        Bitmap bitmap = decodeSourceBitmap4.bitmap;
                        try {
                            // The Bitmap path has no native timing, so the timing slot is null.
                            preparedFloatArrayInput = new PreparedFloatArrayInput(loader.preprocessCpuNchw(bitmap, meta4, this.options, tensor), meta4, decodeSourceBitmap4.outputTransform, null);
                        } finally {
                            bitmap.recycle();
                        }
                    }
                } else {
                    DecodedInput decodeSourceBitmap3 = NormalMapInference.decodeSourceBitmap(file2, this.file, this.options);
                    ResizeMeta meta5 = decodeSourceBitmap3.meta;
                    Bitmap bitmap = decodeSourceBitmap3.bitmap;
                    try {
                        preparedFloatArrayInput = new PreparedFloatArrayInput(loader.preprocessCpuFloat(bitmap, meta5, this.options, tensor), meta5, decodeSourceBitmap3.outputTransform, null);
                    } finally {
                        bitmap.recycle();
                    }
                }
                return preparedFloatArrayInput;
            }
        }
    }
}
