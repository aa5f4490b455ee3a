/*
 * Finishes the overlay's clip animations: mode 0 ends a collapse and mode 1 ends a reveal.
 * Cancellation is only recorded in onAnimationCancel and acted on in onAnimationEnd, which Android
 * calls after it.
 */
package app.camera.creative

import ai.ellalin.lumaq.R
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class EntryAnimatorListener(
  val owner: CameraOverlayController,
  val mode: Int,
) : AnimatorListenerAdapter() {
  var cancelled = false

  override fun onAnimationCancel(animation: Animator) {
    when (mode) {
      0 -> cancelled = true
      else -> cancelled = true
    }
  }

  override fun onAnimationEnd(animation: Animator) {
    when (mode) {
      0 -> {
        // Cleared only if no newer animator has replaced this one.
        if (owner.sliderAnimator == animation) {
          owner.sliderAnimator = null
        }
        // On a normal end the bar is pinned over the strip while the container is parked off
        // screen, so the screen looks unchanged before the bar moves back.
        if (!cancelled) {
          val onDone = androidx.compose.runtime.snapshots.f_2<Unit>(owner, 5)
          val container = owner.container
          val entryBar = owner.entryBar
          owner.blurView?.setBlurAutoUpdate(false)
          val entryPosition = owner.computeEntryOffset()
          entryBar.translationX = entryPosition.first
          entryBar.translationY = entryPosition.second
          entryBar.setImageResource(R.drawable.camera_creative_entry)
          entryBar.isEnabled = false
          entryBar.visibility = View.VISIBLE
          container.alpha = 0.0f
          container.translationX = -10000.0f
          if (!ValueAnimator.areAnimatorsEnabled()) {
            onDone.invoke()
          } else {
            // Move the entry bar back to its resting place, then finish the collapse
            val returnAnimation = entryBar.animate().translationX(0.0f).translationY(0.0f).setDuration(200L).setInterpolator(AccelerateDecelerateInterpolator())
            owner.entryAnimator = returnAnimation
            returnAnimation.withEndAction(androidx.media3.common.util.f_2(owner, 9, returnAnimation, onDone)).start()
          }
        } else {
          // A cancelled collapse still drains the queue, so collapseThen() callers are not left
          // waiting and isCollapsing is reset.
          owner.runPendingActions()
        }
      }
      else -> {
        // A reveal replaced by a newer animator does nothing here.
        if (owner.sliderAnimator == animation) {
          owner.sliderAnimator = null
          if (!cancelled) {
            // Dropping the clip shows the full container and lets the outline cover the whole blur
            // layer.
            owner.container.clipBounds = null
            owner.blurView?.invalidateOutline()
            owner.isSwipeHintPending = true
            owner.maybeShowSwipeHint()
          }
        }
      }
    }
  }
}
