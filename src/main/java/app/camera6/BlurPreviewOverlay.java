/*
 * Shows a blurred, rounded panel over an anchor view inside a container, fading it in and out over
 * 150 ms. show sizes and places the panel over the anchor and opens a numbered session. show,
 * hideImmediately, setEnabled(false) and any hide that finds the panel shown all increment
 * sessionId, so onInteraction calls carrying an older number are ignored. Counted interactions
 * lead autoDismissIfEligible to call hide(1). Actionable shows without a dismiss action also get a
 * delayed task from scheduleHide. Each session reports at most once to its ResultCallback, because
 * every reporting path clears the stored callback before calling it.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.R;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;

import app.album.CameraUtils;
import app.camera3.PreviewUpdateTask;
import app.camera3.ResultRunnable;
import app.ui.common.CornerOutlineProvider;

import eightbitlab.com.blurview.BlurTarget;
import eightbitlab.com.blurview.BlurView;

import kotlin.ranges.RangesKt;

/**
 * 模糊相机的预览图层
 */
public final class BlurPreviewOverlay {
    public final FrameLayout container;
public final View anchor;
public final Handler handler;
public final BlurView blurView;
/**
 * Cleared by setEnabled(false); while it is false, show refuses to open a session and returns -1.
 */
public boolean enabled = true;
/**
 * Volatile, unlike the other flags, so a read from another thread sees the latest write. It is
 * true from a successful show until any hide path runs.
 */
public volatile boolean shown;
public boolean actionable;
public boolean autoDismiss;
public boolean touched;
/**
 * Gate for autoDismissIfEligible. This class only ever sets it to false, so something outside must
 * set it to true before auto-dismiss can fire.
 */
public boolean readyForAutoDismiss;
public boolean dismissedWithAction;
/**
 * Returned by show and compared in onInteraction, so input that belongs to an earlier session does
 * nothing.
 */
public int sessionId;
/**
 * Actionable shows start this at 0. Non-actionable shows start it at 2, which already meets the
 * count threshold in autoDismissIfEligible.
 */
public int interactionCount;
/**
 * Kept so that cancelPendingHide can remove the posted delayed task from the handler.
 */
public PreviewUpdateTask pendingHideTask;
public Runnable onDismissAction;
public ResultCallback resultCallback;
/**
 * Compared with the anchorType passed to onInteraction; only matching interactions count. Each
 * show overwrites it.
 */
public int anchorKind;

    public BlurPreviewOverlay(CameraCaptureActivity context,
                              FrameLayout container,
                              View anchor) {
        // The handler is bound to the main looper, so the delayed hide task runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.enabled = true;
        this.anchorKind = 2;
        this.blurView = new BlurView(context);
        this.container = container;
        this.anchor = anchor;
        // The overlay tint is black at alpha 38 of 255, about 15 percent.
        int overlayAlpha = 38;
        int overlayColor = ColorUtils.setAlphaComponent(Color.BLACK, overlayAlpha);
        BlurTarget blurTarget = (BlurTarget) context.findViewById(R.id.target);
        int cornerRadiusRes = R.dimen.more_panel_corner_radius;
        // Blur is wired up only when the activity has a view with id target. Without it, the view
        // is still added to the container, but with no blur setup.
        if (blurTarget != null) {
            this.blurView.setupWith(blurTarget)
                    .setFrameClearDrawable(null)
                    .setBlurRadius(8.0F)
                    .setBlurAutoUpdate(true);
            this.blurView.setOverlayColor(overlayColor);
            float cornerRadius = context.getResources().getDimension(cornerRadiusRes);
            this.blurView.setOutlineProvider(new CornerOutlineProvider(cornerRadius, 4));
            this.blurView.setClipToOutline(true);
        }

        // A CardView anchor replaces the dimension-based corner radius with the card's own radius,
        // so the panel's corners match the card.
        if (anchor instanceof CardView) {
            float cardRadius = ((CardView)anchor).getRadius();
            this.blurView.setOutlineProvider(new CornerOutlineProvider(cardRadius, 5));
            this.blurView.setClipToOutline(true);
        }

        // The panel starts hidden, transparent and non-clickable so it swallows no touches. The
        // 1x1 layout is replaced by show with the anchor's size.
        this.blurView.setVisibility(View.GONE);
        this.blurView.setAlpha(0.0F);
        this.blurView.setClickable(false);
        this.blurView.setFocusable(false);
        container.addView(this.blurView, new FrameLayout.LayoutParams(1, 1));
    }




    /**
     * Ends the session at once, even if nothing is shown. The pending callback is reported with
     * reason 3 first; then flags, queued tasks and animations are cleared without a fade.
     */
    public final void hideImmediately() {
        this.notifyResult(3);
        ++this.sessionId;
        this.shown = false;
        this.actionable = false;
        this.autoDismiss = false;
        this.touched = false;
        this.onDismissAction = null;
        this.cancelPendingHide();
        this.handler.removeCallbacksAndMessages((Object)null);
        this.blurView.animate().cancel();
        this.blurView.setAlpha(0.0F);
        this.blurView.setVisibility(View.GONE);
    }

    /**
     * The field is cleared before the task is removed, so the reference is dropped even if the
     * task already ran.
     */
    public final void cancelPendingHide() {
        PreviewUpdateTask pendingTask = this.pendingHideTask;
        this.pendingHideTask = null;
        if (pendingTask != null) {
            this.handler.removeCallbacks((Runnable)pendingTask);
        }

    }

    /**
     * Does nothing unless the panel is shown. The session is bumped and the flags cleared before
     * the fade starts, so interactions that arrive during the 150 ms fade-out are ignored.
     */
    public final void hide(int dismissReason) {
        if (this.shown) {
            final int session = ++this.sessionId;
            this.shown = false;
            this.actionable = false;
            this.autoDismiss = false;
            this.touched = false;
            this.onDismissAction = null;
            this.notifyResult(dismissReason);
            this.cancelPendingHide();
            this.handler.removeCallbacksAndMessages((Object)null);
            // Cancelling first stops a running fade-in, so the fade-out starts from whatever alpha
            // had been reached.
            this.blurView.animate()
                    .cancel();
            this.blurView.animate()
                    .alpha(0.0F)
                    .setDuration(150L)
                    .withEndAction(new PreviewUpdateTask(this, session, 3))
                    .start();
        }
    }

    /**
     * In autoDismiss mode only a touch qualifies; otherwise at least two counted interactions are
     * needed. For example, an actionable show starts at 0, so the second matching onInteraction
     * calls hide(1), provided readyForAutoDismiss is true.
     */
    public final void autoDismissIfEligible() {
        if (this.shown && this.readyForAutoDismiss) {
            boolean canDismiss;
            if (this.autoDismiss) {
                canDismiss = this.touched;
            } else {
                canDismiss = this.interactionCount >= 2;
            }

            if (canDismiss) {
                this.hide(1);
            }

        }
    }

    /**
     * The field is nulled before the call, so a callback that re-enters show or hide cannot be
     * reported twice.
     */
    public final void notifyResult(int dismissReason) {
        ResultCallback pendingCallback = this.resultCallback;
        this.resultCallback = null;
        if (pendingCallback != null) {
            pendingCallback.onResult(new DismissResult(dismissReason, this.dismissedWithAction));
        }

    }

    /**
     * Ignored unless the panel is shown and actionable and both the session and the anchor kind
     * match the current show.
     */
    public final void onInteraction(int session, int anchorType) {
        if (this.shown && this.actionable && this.sessionId == session && this.anchorKind == anchorType) {
            ++this.interactionCount;
            this.autoDismissIfEligible();
        }

    }

    // 定时任务 异步消息
    public final void scheduleHide(final int session) {
        // Replaces any earlier pending hide. The deadline is clamped to Long.MAX_VALUE to avoid
        // overflow, then the clock is read again and the remainder is floored at 0. For example,
        // readyAt 5000 gives deadline 6200; a second reading of 5003 gives a 1197 ms delay.
        this.cancelPendingHide();
        long delayMillis = 1200L;
        long readyAt = android.os.SystemClock.elapsedRealtime();
        long deadline;
        if (readyAt > Long.MAX_VALUE - delayMillis) {
            deadline = Long.MAX_VALUE;
        } else {
            deadline = readyAt + delayMillis;
        }

        long remaining = deadline - SystemClock.elapsedRealtime();
        long delay = RangesKt.coerceAtLeast(remaining, 0L);
        PreviewUpdateTask hideTask = new PreviewUpdateTask(this, session, 2);
        this.pendingHideTask = hideTask;
        this.handler.postDelayed((Runnable)hideTask, delay);
    }


    /**
     * Returns the new session number, or -1 when the overlay is disabled or the anchor has no
     * size. The previous session's callback is reported with reason 3 before the new one is
     * stored.
     */
    public final int show(boolean actionable,
                          boolean autoDismiss,
                          int anchorKind,
                          Runnable onDismiss,
                          ResultCallback callback) {
        if (!this.enabled) {
            return -1;
        } else {
            this.notifyResult(3);
            final int session =
                    ++this.sessionId;
            this.shown = false;
            this.cancelPendingHide();
            this.handler.removeCallbacksAndMessages((Object)null);
            this.blurView.animate()
                    .cancel();
            View anchorView = this.anchor;
            // An anchor with zero width or height has not been laid out, so there is nothing to
            // cover and the panel stays hidden.
            if (anchorView.getWidth() > 0 && anchorView.getHeight() > 0) {
                int[] containerPos = new int[2];
                int[] anchorPos = new int[2];
                this.container.getLocationOnScreen(containerPos);
                anchorView.getLocationOnScreen(anchorPos);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(anchorView.getWidth(), anchorView.getHeight());
                // The margins turn screen coordinates into container-relative ones. A container at
                // (0, 100) and an anchor at (40, 300) give leftMargin 40 and topMargin 200.
                params.leftMargin = anchorPos[0] - containerPos[0];
                params.topMargin = anchorPos[1] - containerPos[1];
                this.blurView.setLayoutParams(params);
                this.shown = true;
                this.readyForAutoDismiss = false;
                this.actionable = actionable;
                this.anchorKind = anchorKind;
                this.autoDismiss = autoDismiss;
                this.touched = false;
                this.interactionCount = actionable ? 0 : 2;
                this.dismissedWithAction = false;
                boolean dismissWithAction;
                // A dismiss action counts only for actionable shows. The result is handed to the
                // fade-in end action.
                if (actionable && onDismiss != null) {
                    dismissWithAction = true;
                } else {
                    dismissWithAction = false;
                }

                this.onDismissAction = onDismiss;
                this.resultCallback = callback;
                this.blurView.setVisibility(View.VISIBLE);
                this.blurView.setAlpha(0.0F);
                CameraUtils.INSTANCE.invalidateBlur(this.blurView);
                this.blurView.animate()
                        .alpha(1.0F)
                        .setDuration(150L)
                        .withEndAction(new ResultRunnable(session, dismissWithAction, 2, this))
                        .start();
                // Actionable shows without a dismiss action get a timed hide about 1200 ms after
                // the fade-in starts.
                if (actionable && !dismissWithAction) {
                    this.scheduleHide(session);
                }

                return session;
            } else {
                this.blurView.setVisibility(View.GONE);
                return -1;
            }
        }
    }

    /**
     * Disabling snapshots the action and callback, clears all state and hides the panel at once.
     * It then runs the dismiss action and reports reason 3, with actionRan true if the action ran.
     * Re-enabling only sets the flag.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            Runnable onDismiss = this.onDismissAction;
            ResultCallback resultCallback = this.resultCallback;
            boolean dismissedWithAction = this.dismissedWithAction;
            ++this.sessionId;
            this.shown = false;
            this.actionable = false;
            this.autoDismiss = false;
            this.touched = false;
            this.onDismissAction = null;
            this.resultCallback = null;
            this.cancelPendingHide();
            this.handler.removeCallbacksAndMessages((Object)null);
            this.blurView.animate().cancel();
            this.blurView.setAlpha(0.0F);
            this.blurView.setVisibility(View.GONE);
            // Runs after the state is cleared, so any code the action calls sees the overlay
            // already hidden and disabled.
            if (onDismiss != null) {
                onDismiss.run();
                dismissedWithAction = true;
            }

            if (resultCallback != null) {
                resultCallback.onResult(new DismissResult(3, dismissedWithAction));
            }
        }

    }

}
