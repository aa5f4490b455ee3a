/*
 * Image view whose height is set from its measured width times aspectRatio, once the normal
 * measure pass has run.
 */
package app.camera6;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public final class AspectRatioImageView extends AppCompatImageView {

    public float aspectRatio;

    public final void onMeasure(int i, int i2) {
        super.onMeasure(i, i2);
        int measuredWidth = getMeasuredWidth();
        // A width of 0 keeps the parent's result. Width 400 with aspectRatio 0.75 gives height
        // 300, and the field's default of 0 gives height 0.
        if (measuredWidth > 0) {
            setMeasuredDimension(measuredWidth, (int) (measuredWidth * this.aspectRatio));
        }
    }

    public AspectRatioImageView(Context context) {
        super(context);
    }
}
