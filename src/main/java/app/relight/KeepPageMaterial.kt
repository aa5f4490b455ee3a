/*
 * Ties a material id to a ServiceHolder built with CloseAction.KEEP_PAGE.
 */
package app.relight

internal class KeepPageMaterial(
  val materialId: String,
) : ServiceHolder(CloseAction.KEEP_PAGE)
