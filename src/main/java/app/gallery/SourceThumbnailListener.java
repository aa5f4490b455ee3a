/*
 * Reacts to the source image load that ThumbnailApplyTask starts while a LUT result is processed.
 * When the image is shown and the request is still current, it paints a tinted gradient onto the
 * slide view and reveals the source view. It then starts a sliding animation, stored in the
 * controller's slideAnimator so hideThumbnail can cancel it later. Finally it posts a follow-up
 * task to the button's thread with the controller, request id and callback. A failed load only
 * ends the transition flag.
 */
package app.gallery;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import app.util.Logger;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Starts the processing animation once the source thumbnail is shown.
 */
public final class SourceThumbnailListener implements RequestListener {

    public final GalleryPreviewController controller;
    public final int requestId;
    public final int tintColor;
    public final androidx.window.area.a_2 callback;

    public SourceThumbnailListener(GalleryPreviewController controller, int requestId, int tintColor, androidx.window.area.a_2 callback) {
        this.controller = controller;
        this.requestId = requestId;
        this.tintColor = tintColor;
        this.callback = callback;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
        Logger.log(5, "GalleryPreviewHelper", "showLutProcessingThumbnail: source thumbnail load failed.", glideException);
        int i = this.requestId;
        GalleryPreviewController controller = this.controller;
        // A stale request leaves isTransitioning alone because a newer request now owns it.
        if (!controller.isStale(i)) {
            controller.isTransitioning = false;
        }
        return false;
    }

    @Override // com.bumptech.glide.request.RequestListener
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource source, boolean isFirstResource) {
        Drawable drawable = (Drawable) resource;
        GalleryPreviewController controller = this.controller;
        int i = this.requestId;
        if (controller.isStale(i)) {
            return false;
        }
        Context context = controller.context;
        View view = controller.sourceView;
        View view2 = controller.slideView;
        Animator animator = controller.slideAnimator;
        // Any earlier slide animation is cancelled before a new one replaces it in the controller.
        if (animator != null) {
            animator.cancel();
        }
        int i2 = this.tintColor;
        // Blend the tint 52% towards white for the gradient's highlight
        float fRed = Color.red(i2);
        // Example: a red channel of 100 gives (255 - 100) * 0.52 + 100 = 180.6, rounded to 181.
        int iRound = Math.round((255 - Color.red(i2)) * 0.52f + fRed);
        float fGreen = Color.green(i2);
        int iRound2 = Math.round((255 - Color.green(i2)) * 0.52f + fGreen);
        float fBlue = Color.blue(i2);
        int iRgb = Color.rgb(iRound, iRound2, Math.round((255 - Color.blue(i2)) * 0.52f + fBlue));
        // The gradient runs bottom-left to top-right from the tint at alpha 60, through the
        // lighter highlight at alpha 224, back to the tint at alpha 60.
        int[] iArr = {Color.argb(60, Color.red(i2), Color.green(i2), Color.blue(i2)), Color.argb(224, Color.red(iRgb), Color.green(iRgb), Color.blue(iRgb)), Color.argb(60, Color.red(i2), Color.green(i2), Color.blue(i2))};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, iArr);
        view2.setBackground(gradientDrawable);
        // Before layout, a width of 0 is replaced by fixed fallbacks of 100 and 50, converted with
        // display metrics.
        int dimensionPixelSize = view2.getWidth() > 0 ? view2.getWidth() : Math.round(TypedValue.applyDimension(1, 100, context.getResources().getDisplayMetrics()));
        int width = view.getWidth() > 0 ? view.getWidth() : Math.round(TypedValue.applyDimension(1, 50, context.getResources().getDisplayMetrics()));
        // The slide view starts shifted by the difference in widths. For a source 80 px wide and a
        // slide view 200 px wide, it starts at -120 and moves to 0 over 360 ms.
        float f3 = width - dimensionPixelSize;
        view.setVisibility(0);
        view2.setTranslationX(f3);
        controller.slideAnimator = ObjectAnimator.ofFloat(view2, View.TRANSLATION_X, f3, 0.0f);
        controller.slideAnimator.setDuration(360L);
        controller.slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        controller.slideAnimator.setRepeatCount(-1);
        controller.slideAnimator.setRepeatMode(2);
        controller.slideAnimator.start();
        controller.button.post(new androidx.media3.common.util.c_2(controller, i, this.callback, 4));
        Logger.info("GalleryPreviewHelper", "showLutProcessingThumbnail: source visible");
        return false;
    }
}
