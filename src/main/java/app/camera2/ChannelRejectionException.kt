/*
 * Runtime exception with a code; message and details default to null.
 */
package app.camera2

class ChannelRejectionException(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : RuntimeException()
