/*
 * Applies one pinch/pan gesture to an image view's zoom state. The gesture arrives as a centroid,
 * a pan delta and a zoom factor. The code multiplies the stored scale by the zoom and keeps it
 * between 1 and 3. It then moves the stored offset so the point under the fingers stays where it
 * is, and clamps that offset so the scaled bitmap cannot be dragged past the view's edges. Three
 * shared states are read: the view size, the scale and the offset. The new scale and offset are
 * written back to the last two.
 */
package app.photo;

import android.graphics.Bitmap;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.geometry.OffsetKt;
import androidx.compose.ui.unit.IntSize;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import kotlin.ranges.RangesKt;

public final class ImagePanZoomTransform implements Function4 {
    public final Bitmap $source;
    public final MutableState<IntSize> $supportIncome1Beta;
    public final MutableState<Float> $supportIncome1Beta1;
    public final MutableState<Offset> $supportIncome1Beta2;

    public ImagePanZoomTransform(Bitmap bitmap, MutableState<IntSize> sizeState, MutableState<Float> scaleState, MutableState<Offset> offsetState) {
        this.$source = bitmap;
        this.$supportIncome1Beta = sizeState;
        this.$supportIncome1Beta1 = scaleState;
        this.$supportIncome1Beta2 = offsetState;
    }

    @Override // kotlin.jvm.functions.Function4
    public final Object invoke(Object centroid, Object supportIncome, Object active, Object current) {
        Offset centroidOffset = (Offset) centroid;
        Offset panOffset = (Offset) supportIncome;
        float zoom = (Float) active;
        // Until the view size has been measured it is still zero, so the gesture is dropped. The
        // center and the clamp bounds both depend on that size.
        if (IntSize.equals_impl0(this.$supportIncome1Beta.getValue().unbox_impl(), IntSize.Companion.getZero_YbymL2g())) {
            return Unit.INSTANCE;
        }
        float previousScale = this.$supportIncome1Beta1.getValue().floatValue();
        float newScale = RangesKt.coerceIn(this.$supportIncome1Beta1.getValue().floatValue() * zoom, 1.0f, 3.0f);
        // The ratio of the clamped scales is used instead of the raw zoom, so a gesture at a bound
        // stops moving the offset too. Example: scale 2.5 and zoom 1.5 give 3.75, clamped to 3, so
        // the ratio is 1.2.
        float scaleRatio = newScale / previousScale;
        float viewWidth = IntSize.getWidth_impl(this.$supportIncome1Beta.getValue().unbox_impl());
        float viewHeight = IntSize.getHeight_impl(this.$supportIncome1Beta.getValue().unbox_impl());
        long center = OffsetKt.Offset(viewWidth / 2.0f, viewHeight / 2.0f);
        long centerOffset = Offset.minus_MK_Hz9U(centroidOffset.unbox_impl(), center);
        // The offset becomes pan + (centroid − center)·(1 − ratio) + oldOffset·ratio. Example: a
        // 1000×800 view has center (500,400). With the centroid at (700,400), ratio 2 and zero pan
        // and offset, the result is (−200,0).
        long activeZoomCentroidAdjusted = Offset.plus_MK_Hz9U(panOffset.unbox_impl(), Offset.times_tuRUvjQ(centerOffset, 1 - scaleRatio));
        long newOffset = Offset.plus_MK_Hz9U(activeZoomCentroidAdjusted, Offset.times_tuRUvjQ(this.$supportIncome1Beta2.getValue().unbox_impl(), scaleRatio));
        Bitmap bitmap = this.$source;
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        if (bitmapWidth > 0.0f && bitmapHeight > 0.0f) {
            // keep the scaled image from being dragged past its edges
            float videoScale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
            float renderedWidth = bitmapWidth * videoScale * newScale;
            float renderedHeight = bitmapHeight * videoScale * newScale;
            // The allowed offset is half the overflow on each axis, or 0 when the image is no
            // larger than the view, which pins it centered. Example: a 2000-px-wide bitmap in a
            // 1000-px view fits at 0.5. At scale 2 it renders 2000 px wide, so X may range over
            // ±500.
            float maxOffsetX = Math.max(0.0f, (renderedWidth - viewWidth) / 2.0f);
            float maxOffsetY = Math.max(0.0f, (renderedHeight - viewHeight) / 2.0f);
            newOffset = OffsetKt.Offset(RangesKt.coerceIn(Offset.getX_impl(newOffset), -maxOffsetX, maxOffsetX), RangesKt.coerceIn(Offset.getY_impl(newOffset), -maxOffsetY, maxOffsetY));
        }
        this.$supportIncome1Beta1.setValue(Float.valueOf(newScale));
        this.$supportIncome1Beta2.setValue(Offset.box_impl(newOffset));
        return Unit.INSTANCE;
    }
}
