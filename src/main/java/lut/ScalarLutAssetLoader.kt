/*
 * Reads a raw float32 asset, checks its byte count and file SHA-256, then decodes it into
 * ScalarLutData; each invoke rereads the asset.
 */
package lut

import android.content.Context
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

class ScalarLutAssetLoader(private val context: Context, private val assetPath: String, private val expectedSha256: String, private val sampleCount: Int, private val domainMin: Float, private val domainMax: Float) {
    operator fun invoke(key: String): ScalarLutData = context.assets.open(assetPath).use { s ->
        val bytes = s.readBytes(); val expectedBytes = sampleCount * 4
        // Size must be exactly four bytes per sample, e.g. 1024 samples need 4096 bytes.
        if (bytes.size != expectedBytes) throw IOException("Scalar LUT byte count mismatch for $assetPath: ${bytes.size} != $expectedBytes")
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // Unlike the cube hash, this one covers the raw file bytes, compared ignoring hex case.
        if (!digest.equals(expectedSha256, ignoreCase = true)) throw IOException("File SHA-256 mismatch for $assetPath: $digest != $expectedSha256")
        // Bytes decode as little-endian 32-bit floats into exactly sampleCount values.
        val values = FloatArray(sampleCount); ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values)
        if (values.any { !it.isFinite() }) throw IOException("Scalar LUT contains a non-finite value: $assetPath")
        ScalarLutData(values, domainMin, domainMax, digest).also { android.util.Log.i("ScalarLutAssetLoader", "Loaded scalar LUT: $assetPath, samples=$sampleCount, sha256=$digest") }
    }
}
