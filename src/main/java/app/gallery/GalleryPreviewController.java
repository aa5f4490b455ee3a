/*
 * Coordinates what the gallery button shows: the newest saved image, a final camera thumbnail, or
 * the default album icon. Two counters order the work. loadSequence numbers icon refreshes and
 * displaySequence numbers thumbnail requests, and posted tasks and Glide listeners compare their
 * captured id against these to drop superseded results. pendingRequestId marks a camera thumbnail
 * whose completion callback is still owed. isTransitioning and slideAnimator track the processing
 * animation on the source and slide views.
 */
package app.gallery;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import app.camera3.CameraCaptureTask;
import app.filter.PolaroidRecordStore;
import app.gesture.HorizontalMirrorTransformation;
import app.util.Logger;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the gallery button in sync with the newest saved photo.
 * Stale results are dropped through sequence checks.
 */
public final class GalleryPreviewController {

    public final Context context;
    public final ImageButton button;
    public final View sourceView;
    public final View slideView;
    public final PolaroidRecordStore previewStore;
    public final GalleryRecordUpdater resetTask;
    public final AtomicInteger loadSequence = new AtomicInteger(0);
    public final AtomicInteger displaySequence = new AtomicInteger(0);
    public int pendingRequestId = -1;
    public ObjectAnimator slideAnimator;
    public boolean active;
    public boolean isTransitioning;

    /**
     * Starts the controller with the activity UI references.
     */
    public GalleryPreviewController(CameraCaptureActivity activity, ImageButton button, View sourceView, View slideView) {
        this.context = activity.getApplicationContext();
        this.button = button;
        this.sourceView = sourceView;
        this.slideView = slideView;
        this.previewStore = new PolaroidRecordStore(this.context);

        int panelColor = GalleryStyle.PANEL_COLOR;
        button.setClipToOutline(false);
        button.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        button.setForeground(null);
        button.invalidateOutline();
        button.animate().cancel();
        button.setScaleX(1.0f);
        button.setScaleY(1.0f);
        button.setBackgroundResource(android.R.color.transparent);
        // The button starts in the dimmed idle look with image alpha 128, the same look the
        // fallback album icon uses.
        button.setImageAlpha(128);
        hideThumbnail();

        resetTask = new GalleryRecordUpdater(this, 0);
    }

    /**
     * Builds Glide options for the gallery thumbnail button.
     * Includes center-crop, rounded borders, and optional mirror transform.
     */
    public static RequestOptions buildPreviewOptions(Context context, boolean useCrop) {
        int backgroundColor = GalleryStyle.PANEL_COLOR;
        // Radius and border are given in dp and converted with display metrics; at density 2.0 the
        // 16 dp radius becomes 32 px and the 2 dp border 4 px.
        int radiusPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16.0f,
                context.getResources().getDisplayMetrics()));
        int borderPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2.0f,
                context.getResources().getDisplayMetrics()));
        int borderColor = GalleryStyle.PANEL_COLOR;
        RoundedBorderTransformation rounded = new RoundedBorderTransformation(
                radiusPx,
                borderPx,
                borderColor);

        RequestOptions options;
        // Both variants center-crop before rounding; when useCrop is true the horizontal mirror is
        // applied between the crop and the rounded border.
        if (useCrop) {
            options = new RequestOptions().transform(
                    new CenterCrop(),
                    HorizontalMirrorTransformation.INSTANCE,
                    rounded
            );
        } else {
            options = new RequestOptions().transform(
                    new CenterCrop(),
                    rounded
            );
        }

        // Nothing from these loads is written to Glide's disk cache.
        return options.diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    /**
     * Marks a thumbnail request as finished and runs optional callback/refresh work.
     */
    public final void onThumbnailDone(int requestId, Runnable onDone, boolean refreshIcon) {
        // Only a matching id is cleared, so a late finish of an older request never clears the
        // pending marker of a newer one.
        if (pendingRequestId == requestId) {
            pendingRequestId = -1;
        }
        if (onDone != null) {
            button.post(onDone);
        }
        // The refresh happens only when asked for and while active; it takes a new loadSequence
        // id, which supersedes any earlier icon refresh.
        if (refreshIcon && active) {
            updateGalleryIcon();
        }
    }

    /**
     * Clears any temporary thumbnail/processing visuals.
     */
    public final void hideThumbnail() {
        isTransitioning = false;
        if (slideAnimator != null) {
            slideAnimator.cancel();
            slideAnimator = null;
        }
        slideView.setTranslationX(0.0f);
        sourceView.setVisibility(View.GONE);
    }

    /**
     * Checks if a request result should be ignored because the controller is inactive
     * or a newer request already exists.
     */
    public final boolean isStale(int requestId) {
        // Uses displaySequence only; icon refreshes are checked against loadSequence in
        // GalleryIconUpdater instead.
        return !active || requestId != displaySequence.get();
    }

    /**
     * Shows the final camera thumbnail on the gallery button.
     */
    public final void showCameraThumbnail(byte[] imageBytes, CameraCaptureTask onDone) {
        // Empty bytes end the request at once without taking a sequence id, so any thumbnail
        // already in flight stays current.
        if (imageBytes.length == 0) {
            Logger.warn("GalleryPreviewHelper", "showCameraThumbnail: empty final thumbnail bytes.");
            hideThumbnail();
            if (onDone != null) {
                button.post(onDone);
            }
            return;
        }

        // Incrementing makes every earlier in-flight display request stale; the pending marker is
        // set only when a callback must later be posted.
        int requestId = displaySequence.incrementAndGet();
        if (onDone != null) {
            pendingRequestId = requestId;
        }
        long startMs = SystemClock.elapsedRealtime();
        button.post(new CameraThumbnailTask(requestId, startMs, this, onDone, imageBytes));
    }

    /**
     * Refreshes the gallery button icon from the newest saved polaroid record.
     */
    public final void updateGalleryIcon() {
        int requestId = loadSequence.incrementAndGet();
        // A new thread per call keeps the store scan off the button's thread.
        new Thread(new GalleryIconUpdater(this, requestId, 0)).start();
    }
}
