/*
 * Gives every grid position a span of one cell, so the four-column settings grid holds four items
 * per row.
 */
package app.gallery;

import androidx.recyclerview.widget.GridLayoutManager;

import app.camera4.MoreSettingItem;
import app.util.Logger;

public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final MoreSettingsController controller;

    public GridSpanSizeLookup(MoreSettingsController controller) {
        this.controller = controller;
    }

    @Override
    public final int getSpanSize(int position) {
        // A position outside the item list is logged and still gets span 1, so layout never sees
        // an invalid span.
        if (position < 0 || position >= controller.items.size()) {
            Logger.warn("MoreSettingsController", "getSpanSize: invalid position=" + position);
            return 1;
        }
        ((MoreSettingItem) controller.items.get(position)).getClass();
        return Math.max(1, Math.min(4, 1));
    }
}
