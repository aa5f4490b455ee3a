/*
 * An IOException whose message is the stable error code it carries.
 */
package app.camera6

import java.io.IOException

class StableErrorException2(
    val stableErrorCode: String,
) : IOException(stableErrorCode)
