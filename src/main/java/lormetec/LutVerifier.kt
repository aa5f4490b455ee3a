/*
 * Hashing and Ed25519 helpers for LormeTecReader: sha256Hex gives lowercase hex, and
 * verifySignature accepts a signature if any listed public key verifies it.
 */
package lormetec

import com.google.crypto.tink.subtle.Ed25519Verify
import java.security.GeneralSecurityException
import java.security.MessageDigest

// Cryptographic Verifier module
object LutVerifier {
    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(bytes, 0, bytes.size)
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Throws(LutException::class)
    fun verifySignature(
        signature: ByteArray,
        message: ByteArray,
        publicKeys: ArrayList<ByteArray>,
        code: LutPackErrorCode,
    ) {
        // Keys are tried in list order, and an empty list falls straight through to the exception.
        if (publicKeys.isNotEmpty()) {
            for (key in publicKeys) {
                // A key that throws IllegalArgumentException is skipped just like one whose
                // verification fails.
                try {
                    Ed25519Verify(key).verify(signature, message)
                    return  // Passes once, immediate return
                } catch (_: GeneralSecurityException) {
                    // Not this key, try the next one
                } catch (_: IllegalArgumentException) {
                }
            }
        }
        throw LutException(code, "Ed25519 signature verification failed", null)
    }
}
