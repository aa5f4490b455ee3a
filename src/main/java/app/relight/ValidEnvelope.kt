/*
 * Wraps an envelope as the successful read result, with a short toString label.
 */
package app.relight

data class ValidEnvelope(val envelope: RelightModelEnvelope) : RelightModelEnvelopeReadResult {
  override fun toString(): String = "Valid(envelope=$envelope)"
}
