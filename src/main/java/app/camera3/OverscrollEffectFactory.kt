/*
 * Supplies a RecyclerView with a RecyclerEdgeEffect built for each requested edge direction.
 */
package app.camera3

import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView

class OverscrollEffectFactory : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(recyclerView: RecyclerView, direction: Int): EdgeEffect =
        RecyclerEdgeEffect(recyclerView, direction, recyclerView.context)
}
