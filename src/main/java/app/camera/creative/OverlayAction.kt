package app.camera.creative

/**
 * Main-thread steps of the overlay: kind 0 retries the entry animation, 4 hides the overlay, 5 is
 * a "show" the engine failed or never answered (the overlay folds back), 6 a "show" the engine
 * took (the Flutter view appears and the overlay opens out of its strip).
 */
class OverlayAction(
  val owner: CameraOverlayController,
  val kind: Int,
) : Runnable {
  override fun run() {
    when (kind) {
      0 -> owner.animateEntryIn()
      4 -> owner.resetState()
      5 -> owner.collapseThen {}
      else -> {
        owner.isShown = true
        owner.flutterView?.alpha = 1.0f
        owner.reveal()
      }
    }
  }
}
