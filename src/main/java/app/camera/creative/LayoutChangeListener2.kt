/*
 * One-shot layout listener with three uses chosen by mode; each removes itself on the first layout
 * so it runs once.
 */
package app.camera.creative

import ai.ellalin.lumaq.PolaroidPhotoPreviewActivity
import android.view.View
import androidx.core.view.ViewCompat
import app.filter.PhotoDisplayRequest
import app.gesture.PagerItem
import app.gesture.PhotoPager
import eightbitlab.com.blurview.BlurView

class LayoutChangeListener2(
  val target: Any,
  val extra: Any,
  val mode: Int,
) : View.OnLayoutChangeListener {

  override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
    when (mode) {
      // Reads isBlurEnabled now, after layout, so a change made since registration is what gets
      // applied.
      0 -> {
        view.removeOnLayoutChangeListener(this)
        (target as BlurView).setBlurAutoUpdate((extra as CameraOverlayController).isBlurEnabled)
      }
      1 -> {
        val item = extra as PagerItem
        val pager = target as PhotoPager
        val loader = pager.recordCache
        view.removeOnLayoutChangeListener(this)
        // Preloads only with a real size; the size is part of the request and of its key, so one
        // record loaded at two sizes gets two keys.
        val preloadWidth = view.width
        val preloadHeight = view.height
        if (preloadWidth > 0 && preloadHeight > 0) {
          val ticket = loader.preload(PhotoDisplayRequest(item.recordId, item.contentVersion, item.selection.file, item.selection.mirrorHorizontal, item.purpose, preloadWidth, preloadHeight, "pager-preload-${item.recordId}-$preloadWidth-$preloadHeight"), null)
          // The replaced request (possibly none) is handed to cancel
          loader.cancel(pager.preloadRequests.put(item.recordId, ticket))
        }
      }
      else -> {
        // Once laid out, insets are requested again and the root insets are handed to the
        // activity.
        view.removeOnLayoutChangeListener(this)
        val targetView = target as View
        ViewCompat.requestApplyInsets(targetView)
        (extra as PolaroidPhotoPreviewActivity).applyWindowInsets(ViewCompat.getRootWindowInsets(targetView))
      }
    }
  }
}
