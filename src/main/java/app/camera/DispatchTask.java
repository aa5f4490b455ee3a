/*
 * Packs several unrelated deferred actions into one Runnable. kind picks the action, and target,
 * payload, argument and extra carry its inputs by position. Kind 0 recovers a Samsung flash flip
 * on sequence timeout, 1 forwards an upload, 2 loads a gallery thumbnail, 3 and 4 report capture
 * and save errors and finish the capture, and any other kind records a limited analytics event.
 * The casts in run must match the objects the constructor was given, or a ClassCastException is
 * thrown when the task runs.
 */
package app.camera;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;

import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

import app.analytics.AnalyticsManager;
import app.analytics.ProviderSlot;
import app.analytics.ResultCode;
import app.camera3.CaptureResultHandler;
import app.filter.PolaroidImageSelection;
import app.gallery.GalleryPreviewController;
import app.gallery.GalleryThumbnailListener;
import app.render.SourceKind;
import app.util.Logger;
import app.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DispatchTask implements Runnable {
    /**
     * kind selects the branch in run. The same generic fields hold different types depending on
     * the kind.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final int argument;
    public final Object extra;

    public DispatchTask(int argument, int kind, Object target, Object payload, Object extra) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((CameraController)this.target).recoverSamsungFlashFlip((RawJpegCaptureCoordinator)this.payload, this.argument, (AtomicBoolean)this.extra, "sequence_timeout");
                break;
            case 1:
                ((Uploader)this.target).upload((TransportContext)this.payload, this.argument, (Runnable)this.extra);
                break;
            case 2:
                GalleryPreviewController controller = (GalleryPreviewController)this.target;
                File imageFile = (File)this.payload;
                PolaroidImageSelection selection = (PolaroidImageSelection)this.extra;
                ImageButton button = controller.button;
                if (controller.active) {
                    int i = this.argument;
                    // argument is the load sequence number taken when the task was built. If
                    // another load has started since, a request is pending or a transition is
                    // running, the load is dropped. For example, a task built with 3 does nothing
                    // once loadSequence is 4.
                    if (i == controller.loadSequence.get() && controller.pendingRequestId < 0 && !controller.isTransitioning) {
                        // The cache signature combines path, modification time and length, so
                        // Glide treats a rewritten file at the same path as a new image.
                        Glide.with(button).load(imageFile).signature(new ObjectKey(imageFile.getAbsolutePath() + ":" + imageFile.lastModified() + ":" + imageFile.length()))
                            .apply(GalleryPreviewController.buildPreviewOptions(controller.context, selection.getMirrorHorizontal()))
                            .listener(new GalleryThumbnailListener())
                            .into(button);
                        // Clears clipping, foreground and background and restores full image
                        // alpha, so no earlier decoration stays on the button.
                        button.setClipToOutline(false);
                        button.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                        button.setForeground(null);
                        button.invalidateOutline();
                        button.setBackgroundResource(android.R.color.transparent);
                        button.setImageAlpha(255);
                    }
                }
                break;
            case 3: {
                CaptureResultHandler handler = (CaptureResultHandler)this.target;
                AtomicReference<SourceKind> atomicReference = (AtomicReference<SourceKind>)this.payload;
                Exception error = (Exception)this.extra;
                CameraCaptureActivity cameraCaptureActivity = handler.activity;
                // The capture is finished before any message, so it happens whether or not a toast
                // is shown.
                cameraCaptureActivity.finishCapture(this.argument);
                // RAW DNG failures show a localized message without the error text, and only while
                // in the foreground. Nothing is logged for them in the background.
                if (atomicReference.get() == SourceKind.RawDng) {
                    if (cameraCaptureActivity.inForeground) {
                        int messageId = R.string.raw_capture_dng_failed;
                        ToastUtils.showToast(cameraCaptureActivity, cameraCaptureActivity.getString(messageId), 0);
                    }
                    break;
                } else if (cameraCaptureActivity.inForeground) {
                    ToastUtils.showToast(cameraCaptureActivity, "Capture error: " + error.getMessage(), 0);
                    break;
                } else {
                    Logger.info("CameraCaptureActivity", "handleCaptureErrorOnMainThread: suppress background capture error Toast, error=" + error.getMessage());
                    break;
                }
            }
            case 4: {
                io.flutter.plugin.editing.a_2 holder = (io.flutter.plugin.editing.a_2)this.target;
                AtomicReference<SourceKind> atomicReference = (AtomicReference<SourceKind>)this.payload;
                Exception error = (Exception)this.extra;
                // The handler comes from the holder's field. The toasts below do not check
                // inForeground, unlike kind 3.
                CaptureResultHandler eventsHandler = (CaptureResultHandler)holder.b_4;
                if (atomicReference.get() == SourceKind.RawDng) {
                    CameraCaptureActivity renderActivity = eventsHandler.activity;
                    int messageId = R.string.raw_develop_failed;
                    ToastUtils.showToast(renderActivity, renderActivity.getString(messageId), 0);
                } else {
                    ToastUtils.showToast(eventsHandler.activity, "Save error: " + error.getMessage(), 0);
                }
                CameraCaptureActivity resultActivity = eventsHandler.activity;
                // In this kind the capture finishes after the toast, the reverse of kind 3.
                resultActivity.finishCapture(this.argument);
                break;
            }
            default:
                AnalyticsManager manager = (AnalyticsManager)this.target;
                ProviderSlot providerSlot = (ProviderSlot)this.payload;
                ResultCode resultCode = (ResultCode)this.extra;
                // Records the event against the slot's provider, passing the result code and
                // argument.
                manager.eventSink.recordLimited(providerSlot.provider.provider(), resultCode, this.argument);
                break;
        }
    }

    /**
     * Fixes kind to 2, for gallery thumbnail loads.
     */
    public DispatchTask(GalleryPreviewController target, int argument, File payload, PolaroidImageSelection extra) {
        this.kind = 2;
        this.target = target;
        this.argument = argument;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Same fields as the first constructor in a different order. A Serializable extra lets callers
     * pass an Exception for kinds 3 and 4.
     */
    public DispatchTask(Object target, Object payload, Serializable extra, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.argument = argument;
    }
}
