/*
 * Reads one fixed-size lormetec file from a stream, checks it step by step and turns its stored
 * payload into a canonical LUT buffer. parse gets the bytes from readFile, compares the whole-file
 * SHA-256 with the expectation, then validates the 128-byte header and matches its UUID and
 * resource version with the expectation. It also checks the payload SHA-256 held in the header and
 * verifies the Ed25519 signature through LutVerifier. Only then is the payload reordered and
 * XORed, and its SHA-256 compared once more. Each failed check throws a LutException whose code
 * names that check.
 */
package lormetec

import androidx.compose.foundation.text.selection.b_2
import androidx.compose.runtime.snapshots.g_2
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID

object LormeTecReader {
    const val PROTECTED_HEADER_LENGTH: Int = 128
    /**
     * 4,194,304 = 64³ × 16, and also 64 regions × 2048 blocks × 32 bytes, so the region loop
     * covers the payload exactly.
     */
    const val PAYLOAD_LENGTH: Int = 4_194_304
    /**
     * 128 header bytes + 4,194,304 payload bytes + 64 trailing signature bytes.
     */
    private const val FILE_LENGTH: Int = 4_194_496
    /**
     * Offset 4,194,432: bytes before it form the signed message, and bytes from it to the end form
     * the signature.
     */
    private const val SIGNATURE_OFFSET: Int = PROTECTED_HEADER_LENGTH + PAYLOAD_LENGTH
    /**
     * Block size in bytes; each region holds 2048 such blocks, 65,536 bytes.
     */
    private const val RANDOM_REGION_BYTES: Int = 32
    private const val REGION_COUNT: Int = 64
    private const val SUPPORTED_DIMENSION: Int = 64
    private const val SUPPORTED_SLICE_COUNT: Int = 16
    private val SEED: ByteArray = "LQ-LORMETEC-V1-SEED-26".toByteArray(Charsets.US_ASCII)
    private val EMPTY: ByteArray = ByteArray(0)

    @Throws(LutException::class)
    fun parse(
        input: InputStream,
        expectation: LutExpectation,
        verificationConfig: LutSigningKeys,
    ): LutData {
        // A LutException from readFile keeps its own code, such as LENGTH_INVALID; any other
        // failure is wrapped as PAYLOAD_INVALID.
        val file = try {
            readFile(input)
        } catch (error: LutException) {
            throw error
        } catch (error: Exception) {
            throw LutException(
                LutPackErrorCode.PAYLOAD_INVALID,
                "Could not read LUT payload",
                error,
            )
        }
        // This hash covers all 4,194,496 bytes, signature included, and hex case is ignored.
        if (!LutVerifier.sha256Hex(file)
                .equals(expectation.fileSha256, ignoreCase = true)
        ) {
            throw LutException(LutPackErrorCode.HASH_MISMATCH, "LUT file SHA-256 mismatch", null)
        }
        if (!file.copyOfRange(0, 4)
                .contentEquals(EMPTY)
        ) {
            throw LutException(LutPackErrorCode.HEADER_INVALID, "Invalid lormetec magic", null)
        }
        // Little-endian view of the header; the absolute get calls below leave its position
        // untouched.
        val h = ByteBuffer.wrap(file, 0, PROTECTED_HEADER_LENGTH)
            .order(ByteOrder.LITTLE_ENDIAN)
        val version = h.getShort(4).toInt() and 0xffff
        val headerLen = h.getShort(6).toInt() and 0xffff
        val dimension = h.getShort(8).toInt() and 0xffff
        val format = h.get(10).toInt() and 0xff
        val protectionAlg = h.get(11).toInt() and 0xff
        val backend = h.get(12).toInt() and 0xff
        val flags = h.get(13).toInt() and 0xff
        val inputColorSpace = h.get(14).toInt() and 0xff
        val inputTransferFunction = h.get(15).toInt() and 0xff
        val outputColorSpace = h.get(16).toInt() and 0xff
        val outputTransferFunction = h.get(17).toInt() and 0xff
        val sigAlg = h.get(18).toInt() and 0xff
        val gridSize = h.get(19).toInt() and 0xff
        val sliceCount = h.get(20).toInt() and 0xff
        // Unsigned 32-bit length, so a stored 0xFFFFFFFF becomes 4,294,967,295, not -1.
        val payloadLength = h.getInt(24).toLong() and 0xffff_ffffL

        // Only version 1 with a 128-byte header, dimension 64 and a 4,194,304-byte payload is
        // accepted.
        if (version != 1 || headerLen != PROTECTED_HEADER_LENGTH || dimension != SUPPORTED_DIMENSION ||
            payloadLength != PAYLOAD_LENGTH.toLong()
        ) {
            throw LutException(
                LutPackErrorCode.HEADER_INVALID,
                "Unsupported lormetec v1 dimensions",
                null,
            )
        }
        if (format != 1 || protectionAlg != 1 || backend != 3 || sigAlg != 1 || gridSize != SUPPORTED_DIMENSION ||
            sliceCount != SUPPORTED_SLICE_COUNT
        ) {
            throw LutException(
                LutPackErrorCode.ALGORITHM_UNSUPPORTED,
                "Unsupported lormetec algorithm",
                null,
            )
        }
        // Color spaces must be 1 to 3 and transfer functions 1 or 2.
        if (inputColorSpace !in 1..3 || outputColorSpace !in 1..3 || inputTransferFunction !in 1..2 ||
            outputTransferFunction !in 1..2
        ) {
            throw LutException(
                LutPackErrorCode.ALGORITHM_UNSUPPORTED,
                "Unsupported LUT color metadata",
                null,
            )
        }
        // Reserved areas must be zero: the flags byte at 13, bytes 21 to 23 and bytes 96 to 127.
        if (flags != 0 || file.copyOfRange(21, 24).any { it.toInt() != 0 } ||
            file.copyOfRange(96, 128).any { it.toInt() != 0 }
        ) {
            throw LutException(
                LutPackErrorCode.HEADER_INVALID,
                "Reserved lormetec header bytes are non-zero",
                null,
            )
        }

        // Bytes 32 to 47 are read big-endian, and the first eight give the most significant bits.
        val id = ByteBuffer.wrap(file.copyOfRange(32, 48))
            .order(ByteOrder.BIG_ENDIAN)
            .let { UUID(it.long, it.long) }
        // The resource version is the unsigned 32-bit little-endian value at offset 28.
        val version2 = h.getInt(28).toLong() and 0xffff_ffffL
        val nonce = file.copyOfRange(48, 64)
        // Bytes 64 to 95 become a 64-character lowercase hex string for the payload comparison
        // below.
        val payloadSha = file.copyOfRange(64, 96).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val header = LormeTecHeader(
            version, headerLen, dimension, format, protectionAlg, backend,
            inputColorSpace,
            inputTransferFunction,
            outputColorSpace,
            outputTransferFunction,
            sigAlg, payloadLength, version2, id, nonce, payloadSha
        )
        if (id != expectation.resourceId || version2 != expectation.resourceVersion) {
            throw LutException(
                LutPackErrorCode.IDENTITY_MISMATCH,
                "LUT UUID/resourceVersion does not match manifest",
                null,
            )
        }

        // Hashes only the payload, bytes 128 through 4,194,431, for comparison with the hash
        // stored in the header.
        val payloadDigest = MessageDigest.getInstance("SHA-256")
        payloadDigest.update(file, PROTECTED_HEADER_LENGTH, PAYLOAD_LENGTH)
        if (!payloadDigest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                .equals(payloadSha, ignoreCase = true)
        ) {
            throw LutException(
                LutPackErrorCode.HASH_MISMATCH,
                "Protected payload SHA-256 mismatch",
                null,
            )
        }
        // The signature is the last 64 bytes and covers the header plus payload; any failure
        // surfaces as SIGNATURE_INVALID.
        LutVerifier.verifySignature(
            file.copyOfRange(SIGNATURE_OFFSET, FILE_LENGTH),
            file.copyOfRange(0, SIGNATURE_OFFSET),
            verificationConfig.storage as ArrayList<ByteArray>,
            LutPackErrorCode.SIGNATURE_INVALID
        )

        // Re-encodes the UUID into the same 16 bytes as offsets 32 to 47.
        val uuid = ByteBuffer.allocate(16)
            .order(ByteOrder.BIG_ENDIAN)
            .putLong(id.mostSignificantBits)
            .putLong(id.leastSignificantBits)
            .array()
        // Same four bytes as offset 28; toInt keeps the bit pattern even for values above
        // Int.MAX_VALUE.
        val vbytes = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(version2.toInt())
            .array()
        // 22 seed bytes + 16 UUID bytes + 4 version bytes + 16 nonce bytes = 58 bytes, passed to
        // the comparator below and hashed for each block key.
        val seedMaterial = SEED + uuid + vbytes + nonce
        // Sorting 0 until 64 returns each of the 64 indices once, so regions maps source region
        // out to destination region regions[out].
        val regions = (0 until REGION_COUNT)
            .sortedWith(b_2(g_2<Any?>(seedMaterial, 28), 3))
        val canonical = ByteArray(PAYLOAD_LENGTH)
        val canonicalDigest = MessageDigest.getInstance("SHA-256")
        var blockCount = 0
        // Each 32-byte block of a source region is XORed with a digest block and written into its permuted region
        for (out in 0 until REGION_COUNT) {
            // Example: out = 1 with regions[1] = 5 reads payload bytes from offset 65,536 and
            // writes canonical bytes from offset 327,680.
            val dst = regions[out] * RANDOM_REGION_BYTES * 2048
            val src = out * RANDOM_REGION_BYTES * 2048
            // Block starts 0, 32, …, 65,504 give 2048 blocks per region; the check below is always
            // true for this range.
            val progression = 0 until RANDOM_REGION_BYTES * 2048 step 32
            val first = progression.first
            val last = progression.last
            val step = progression.step
            if ((step > 0 && first <= last) || (step < 0 && last <= first)) {
                var i = first
                while (true) {
                    // digest() resets the MessageDigest, so each key is the SHA-256 of
                    // seedMaterial followed by an empty array.
                    canonicalDigest.update(seedMaterial)
                    canonicalDigest.update(ByteArray(0))
                    val key = canonicalDigest.digest()
                    // The 32-byte key matches the 32-byte step, so j covers exactly one block and
                    // blocks never overlap.
                    for (j in key.indices) canonical[dst + i + j] =
                        (file[PROTECTED_HEADER_LENGTH + src + i + j].toInt() xor key[j].toInt()).toByte()
                    blockCount++
                    if (i == last) break
                    i += step
                }
            }
        }
        val canonicalSha = LutVerifier.sha256Hex(canonical)
        if (!canonicalSha.equals(expectation.canonicalSha256, ignoreCase = true)) {
            throw LutException(
                LutPackErrorCode.HASH_MISMATCH,
                "Canonical payload SHA-256 mismatch",
                null,
            )
        }
        // The buffer wraps canonical without copying and is read little-endian.
        return LutData(header, dimension, canonicalSha, ByteBuffer.wrap(canonical).order(ByteOrder.LITTLE_ENDIAN))
    }

    /**
     * Fills exactly FILE_LENGTH bytes, looping because read may return fewer bytes than asked; a
     * read of 0 just retries.
     */
    @Throws(IOException::class, LutException::class)
    fun readFile(input: InputStream): ByteArray {
        val buffer = ByteArray(FILE_LENGTH)
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            // End of stream before the buffer is full means a short file, and the message gives
            // how many bytes arrived.
            if (read < 0) {
                throw LutException(
                    LutPackErrorCode.LENGTH_INVALID,
                    "Truncated lormetec file at $offset bytes",
                    null,
                )
            }
            if (read != 0) offset += read
        }
        // One more read must hit end of stream; otherwise the file is longer than FILE_LENGTH, and
        // that extra byte is already consumed.
        if (input.read() != -1) {
            throw LutException(
                LutPackErrorCode.LENGTH_INVALID,
                "lormetec file exceeds $FILE_LENGTH bytes",
                null,
            )
        }
        return buffer
    }

    /**
     * Returns the raw 32-byte SHA-256 digest of bytes, unlike the hex string from
     * LutVerifier.sha256Hex.
     */
    @Throws(LutException::class)
    fun sha256(index: Int, bytes: ByteArray): ByteArray {
        val data = bytes + byteArrayOf()
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(data, 0, data.size)
        return digest.digest()
    }

}
