package app.ui.common;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Gives a view a rounded-rectangle outline over its whole bounds, so clipToOutline rounds its
 * corners. The kind tells the panels that use it apart.
 */
public final class CornerOutlineProvider extends ViewOutlineProvider {
    public final float cornerRadius;
    public final int kind;

    public CornerOutlineProvider(float cornerRadius, int kind) {
        this.cornerRadius = cornerRadius;
        this.kind = kind;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
    }
}
