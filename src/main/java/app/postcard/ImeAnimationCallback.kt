package app.postcard

import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Follows the keyboard animation frame by frame. The bar is offset by the current IME inset
 * (above the navigation bar). Before the bar is revealed, it fades in with the animation's
 * [WindowInsetsAnimationCompat.getInterpolatedFraction].
 */
class ImeAnimationCallback(
    val controller: QuoteEditorDialog,
) : WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

    /**
     * typeMask is a bit set, so this also matches animations that move the IME together with other
     * insets. Animations without the IME bit are ignored.
     */
    override fun onPrepare(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            // Mark the IME animation as running until onEnd.
            controller.isKeyboardVisible = true
        }
    }

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>,
    ): WindowInsetsCompat {
        // Subtracting the navigation bar keeps the bar from rising by the height the nav bar
        // already covers. For example, IME 900px and nav bar 48px give 852. While the keyboard is
        // hidden the IME inset is 0, so the negative result is clamped to 0.
        val animatedOffset = (insets.getInsets(WindowInsetsCompat.Type.ime()).bottom -
            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom).coerceAtLeast(0)
        controller.applyBarOffset(animatedOffset)
        if (!controller.barRevealed && controller.isKeyboardAnimating) {
            // Fade the bar in with the keyboard: interpolatedFraction 0→1 maps to alpha 0→1.
            runningAnimations.firstOrNull { it.typeMask and WindowInsetsCompat.Type.ime() != 0 }
                ?.let { controller.editorBar.alpha = it.interpolatedFraction.coerceIn(0f, 1f) }
        }
        // Insets are passed on unchanged, so children still receive them.
        return insets
    }

    override fun onEnd(animation: WindowInsetsAnimationCompat) {
        if (animation.typeMask and WindowInsetsCompat.Type.ime() != 0) {
            controller.isKeyboardVisible = false
            // Once the animation has ended, the bar is placed at lastInsetBottom instead of the
            // last interpolated frame's offset.
            controller.applyBarOffset(controller.lastInsetBottom)
            if (controller.isKeyboardAnimating) controller.revealBar()
        }
    }

}
