/*
 * Rounded-rectangle outlines for three kinds of view, chosen by mode.
 */
package app.camera.creative

import ai.ellalin.lumaq.ui.widgets.CameraPermissionPromptView
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import app.gesture.PolaroidImageView

class OverlayOutlineProvider(
  val target: Any,
  val mode: Int,
) : ViewOutlineProvider() {

  override fun getOutline(view: View, outline: Outline) {
    when (mode) {
      0 -> {
        val owner = target as CameraOverlayController
        val clip = owner.container.clipBounds
        // Starting at the clip top, 0 without a clip, keeps the blur layer's 25.6dp rounded shape
        // on the sliding clip.
        outline.setRoundRect(0, (clip?.top ?: 0).coerceAtLeast(0), view.width, view.height, owner.dpToPx(25.6f).toFloat())
      }
      1 -> {
        // The radius is four times the image view's density.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), (target as PolaroidImageView).density * 4.0f);
      }
      else -> {
        // Radius of 16dp.
        outline.setRoundRect(0, 0, view.width, view.height, (target as CameraPermissionPromptView).dpToPx(16).toFloat())
      }
    }
  }
}
