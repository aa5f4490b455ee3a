/*
 * Wraps one material-inference call in a lambda: calling captureConfig runs nothing and only
 * returns a function. Each time that function is invoked it builds a new NormalMapInference from
 * the context and cancellation signal and runs inferMaterials, with the premultiplied NHWC buffer
 * as input and the six packed canvas buffers passed on unchanged.
 */
package app.relight

import ai.ellalin.lumaq.relight.RelightCancellationSignal

import android.content.Context

import java.nio.ByteBuffer

/**
 * The buffers are captured by reference, so their contents at invoke time are what inferMaterials
 * sees, not their contents when the lambda was made.
 */
private fun captureConfig(
    appContext: Context,
    cancellationSignal: RelightCancellationSignal,
    modelFiles: ModelFiles,
    materialSet: MaterialModelIoMetadata,
    premulPackedNhwcBuffer: ByteBuffer,
    packedAlbedoCanvasBuffer: ByteBuffer,
    packedAlphaCanvasBuffer: ByteBuffer,
    packedRoughnessCanvasBuffer: ByteBuffer,
    packedSpecularCanvasBuffer: ByteBuffer,
    packedNormalCanvasBuffer: ByteBuffer,
    packedMetallicCanvasBuffer: ByteBuffer,
) = {
    NormalMapInference(appContext, cancellationSignal).inferMaterials(
        modelFiles = modelFiles,
        materialSet = materialSet,
        inputBuffer = premulPackedNhwcBuffer,
        packedAlbedoCanvasBuffer = packedAlbedoCanvasBuffer,
        packedAlphaCanvasBuffer = packedAlphaCanvasBuffer,
        packedRoughnessCanvasBuffer = packedRoughnessCanvasBuffer,
        packedSpecularCanvasBuffer = packedSpecularCanvasBuffer,
        packedNormalCanvasBuffer = packedNormalCanvasBuffer,
        packedMetallicCanvasBuffer = packedMetallicCanvasBuffer,
    )
}
