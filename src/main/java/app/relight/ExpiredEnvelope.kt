/*
 * Wraps an envelope as the expired read result, and delegates equality, hashing and text to that
 * envelope.
 */
package app.relight

class ExpiredEnvelope(val envelope: RelightModelEnvelope) : RelightModelEnvelopeReadResult {

    override fun hashCode(): Int = envelope.hashCode()

    override fun toString(): String = "Expired(envelope=$envelope)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExpiredEnvelope) return false
        return envelope == other.envelope
    }
}
