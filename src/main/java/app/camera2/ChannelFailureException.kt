/*
 * Unchecked exception holding a required code plus optional message and details.
 */
package app.camera2

class ChannelFailureException(
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : RuntimeException()
