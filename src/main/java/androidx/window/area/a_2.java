/*
 * Runs one of two deferred camera UI jobs, chosen by the mode `a`. Mode 1 reports a presented
 * raw-style frame to a `CameraController`, but only while the tokens captured at posting time
 * still match. Any other mode switches a `CameraCaptureActivity`'s capture-loading UI from the
 * spinner to the source thumbnail, tints a bubble with a gradient derived from a colour, and
 * starts a sliding animation. The token checks turn a task that runs late into a no-op.
 */
package androidx.window.area;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.camera.CameraController;
import app.camera.PhotoCaptureState;
import app.util.Logger;

public final class a_2 implements Runnable
{
    // Task kind: 1 = raw-style frame check, otherwise capture loading.
    public final int a;
    /**
     * In mode 1 this is the session generation token; otherwise it is the thumbnail bitmap token
     * looked up in the activity.
     */
    public final int b;
    /**
     * In mode 1 this is the frame-gate presentation token; otherwise it is the packed RGB colour
     * the loading gradient is built from.
     */
    public final int c;
    /**
     * Cast to `CameraController` or `CameraCaptureActivity` according to `a`, so a target of the
     * wrong type throws `ClassCastException` in `run`.
     */
    public final Object d;

    @Override
    public void run() {
        switch ( this.a ) {
            case 1:
                CameraController camera = (CameraController) this.d;
                int sessionToken = this.b;
                int framePresentationToken = this.c;
                // All three checks must pass: the session generation is unchanged since posting,
                // the gate still holds this presentation token, and the gate is ready to finish.
                if ( sessionToken == camera.sessionGeneration && camera.frameGate.isCurrent( framePresentationToken ) && camera.frameGate.isReadyToFinish() ) {
                    camera.onRawStyleFramePresented();
                }
                return;
            default:
                CameraCaptureActivity activity = (CameraCaptureActivity) this.d;
                int thumbnailBitmapToken = this.b;
                int sourceColor = this.c;
                // `indexOfKey` below zero means the token is no longer registered, so a stale task
                // returns here without logging and never re-shows the loading UI.
                if ( activity.captureThumbnailTokens.indexOfKey( thumbnailBitmapToken ) < 0 || !activity.captureLoadingActive ) return;

                PhotoCaptureState captureState = activity.captureLoadingState;
                if ( captureState != null ) {
                    ImageView bubbleView = captureState.spinnerView;
                    View photoBubbleView = captureState.captureFx;
                    View bubbleCardView = captureState.captureLoader;
                    View sourceView = captureState.overlayView;
                    // If any of these three views is null the animation setup is skipped, but the
                    // log at the end of this branch still runs.
                    if ( sourceView != null && bubbleCardView != null && photoBubbleView != null ) {
                        // The pending hide callback and the spinner rotation are cancelled first,
                        // so neither can hide or spin the views after they are reconfigured below.
                        captureState.cancelHideCallback();
                        ObjectAnimator hideAnimator = captureState.rotator;
                        if ( hideAnimator != null ) {
                            hideAnimator.cancel();
                        }

                        if ( bubbleView != null ) {
                            bubbleView.setRotation( 0.0f );
                            bubbleView.setVisibility( View.GONE );
                        }
                        View face = captureState.previewContainer;
                        if ( face != null ) {
                            face.setVisibility( View.GONE );
                        }

                        // Cancelling the running view animation keeps an earlier fade from
                        // overriding the forced alpha of 1.
                        sourceView.animate().cancel();
                        sourceView.setVisibility( View.VISIBLE );
                        sourceView.setAlpha( 1.0f );
                        int borderBlend = 224;
                        // Each channel moves 52% of the way toward 255; for example, red 100
                        // becomes round(100 + 155 × 0.52) = round(180.6) = 181.
                        int gradientEnd = Color.rgb(
                                Math.round( (float) Color.red( sourceColor ) + (float) ( 255 - Color.red( sourceColor ) ) * 0.52f ),
                                Math.round( (float) Color.green( sourceColor ) + (float) ( 255 - Color.green( sourceColor ) ) * 0.52f ),
                                Math.round( (float) Color.blue( sourceColor ) + (float) ( 255 - Color.blue( sourceColor ) ) * 0.52f ) );
                        // The gradient runs bottom-left to top-right: the source colour at alpha
                        // 60 at both ends and the lightened colour at alpha 224 in the middle.
                        photoBubbleView.setBackground( new GradientDrawable(
                                GradientDrawable.Orientation.BL_TR,
                                new int[]{
                                        Color.argb( 60, Color.red( sourceColor ), Color.green( sourceColor ), Color.blue( sourceColor ) ),
                                        Color.argb( borderBlend, Color.red( gradientEnd ), Color.green( gradientEnd ), Color.blue( gradientEnd ) ),
                                        Color.argb( 60, Color.red( sourceColor ), Color.green( sourceColor ), Color.blue( sourceColor ) )
                                } ) );
                        // A width of 0 means the view is not laid out yet, so 112 dp is used
                        // instead; at density 2.0 that is 224 px.
                        int runnerWidth = photoBubbleView.getWidth() > 0
                                ? photoBubbleView.getWidth()
                                : Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 112, bubbleCardView.getResources().getDisplayMetrics() ) );
                        int trackWidth = bubbleCardView.getWidth() > 0
                                ? bubbleCardView.getWidth()
                                : Math.round( TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 56, bubbleCardView.getResources().getDisplayMetrics() ) );
                        // With both fallbacks at density 2.0 this is 112 − 224 = −112 px, so the
                        // bubble starts offset to the left.
                        float travelWidth = (float) ( trackWidth - runnerWidth );
                        bubbleCardView.setVisibility( View.VISIBLE );
                        photoBubbleView.setTranslationX( travelWidth );
                        // The previous slide animator is cancelled before it is replaced, so two
                        // animators never drive `translationX` at once.
                        ObjectAnimator slideAnimator = captureState.fxAnimator;
                        if ( slideAnimator != null ) {
                            slideAnimator.cancel();
                        }
                        ObjectAnimator runner = ObjectAnimator.ofFloat( photoBubbleView, View.TRANSLATION_X, travelWidth, 0.0f );
                        captureState.fxAnimator = runner;
                        runner.setDuration( 360L );
                        captureState.fxAnimator.setInterpolator( new LinearInterpolator() );
                        // `INFINITE` with `REVERSE` makes the bubble slide from `travelWidth` to 0
                        // over 360 ms and back, repeating until the animator is cancelled.
                        captureState.fxAnimator.setRepeatCount( ValueAnimator.INFINITE );
                        captureState.fxAnimator.setRepeatMode( ValueAnimator.REVERSE );
                        captureState.fxAnimator.start();
                        Logger.info( "CameraHomeCaptureLoadingBinder", "captureLoading: LUT processing light visible" );
                    }
                }
                // Logged whenever the token checks pass, even if the loading state or its views
                // were null.
                Logger.info( "CameraCaptureActivity", "captureLoading: source thumbnail visible, LUT processing continues, token=" + thumbnailBitmapToken );
                return;
        }
    }

    /**
     * The mode comes last in the argument list, while the target comes first.
     */
    public a_2( Object target, int token, int value, int mode ) {
        a = mode;
        d = target;
        b = token;
        c = value;
    }
}
