/*
 * Runtime exception carrying a string code, optional message and optional details.
 */
package app.camera2

class ChannelErrorException(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : RuntimeException()
