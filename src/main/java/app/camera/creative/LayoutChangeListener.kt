package app.camera.creative

import ai.ellalin.lumaq.albumimport.LQAlbumListActivity
import android.view.View

/**
 * Waits for one layout pass, removes itself, then mode 0 retries the overlay's entry animation
 * and mode 1 updates the album list's fast-scroll indicator.
 */
class LayoutChangeListener(
  val target: Any,
  val mode: Int,
) : View.OnLayoutChangeListener {

  override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
    view.removeOnLayoutChangeListener(this)
    when (mode) {
      0 -> (target as CameraOverlayController).animateEntryIn()
      else -> (target as LQAlbumListActivity).updateFastScrollIndicator()
    }
  }
}
