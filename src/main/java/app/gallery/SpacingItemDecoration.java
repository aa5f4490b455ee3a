/*
 * Adds a vertical gap above each grid item that is not in the first row, and sets no horizontal
 * offsets. With spacing 12 px, positions 0–3 get a top offset of 0 and positions 4–7 get 12.
 */
package app.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Logger;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spanCount;
    public final int spacing;

    public SpacingItemDecoration(int i) {
        // The column count is fixed at 4 to match the GridLayoutManager; the constructor argument
        // sets only the spacing.
        this.spanCount = 4;
        this.spacing = i;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION (−1) occurs, for example, while a view is being removed; the offsets are
        // then left as they are.
        if (position == -1) {
            Logger.warn("MoreSettingsController", "getItemOffsets: adapter position is invalid.");
            return;
        }
        outRect.left = 0;
        outRect.right = 0;
        outRect.top = position >= spanCount ? spacing : 0;
    }
}
