package app.camera3

import android.content.Context
import android.graphics.Canvas
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView

/**
 * Overscroll of the album grid: pulling past an edge moves the list with the finger instead of
 * drawing a glow, and releasing slides it back (DispatchRunnable kind 2).
 */
class RecyclerEdgeEffect(
    val recyclerView: RecyclerView,
    val direction: Int,
    context: Context,
) : EdgeEffect(context) {
    override fun onPull(deltaDistance: Float) {
        onPull(deltaDistance, 0.5f)
    }

    override fun onPull(deltaDistance: Float, displacement: Float) {
        // A pull at the bottom edge moves the list up, one at the top moves it down.
        val sign = if (direction == RecyclerView.EdgeEffectFactory.DIRECTION_BOTTOM) -1 else 1
        recyclerView.translationY += sign * recyclerView.height * deltaDistance * PULL_FACTOR
    }

    override fun onRelease() {
        if (recyclerView.translationY != 0f) {
            DispatchRunnable(this, 2).run()
        }
    }

    override fun onAbsorb(velocity: Int) {
        onRelease()
    }

    // The list itself moves, so no glow is drawn.
    override fun draw(canvas: Canvas): Boolean = false

    private companion object {
        // The list follows a fifth of the finger's travel.
        const val PULL_FACTOR = 0.2f
    }
}
