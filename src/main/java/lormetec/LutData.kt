/*
 * Parse result: header, dimension, canonical hash and read-only pixels keeping the source byte
 * order.
 */
package lormetec

import java.nio.ByteBuffer

class LutData(
    val header: LormeTecHeader,
    val dimension: Int,
    val canonicalSha256: String,
    rgba32f: ByteBuffer,
) {
    val pixels: ByteBuffer = rgba32f.asReadOnlyBuffer().order(rgba32f.order())
}
