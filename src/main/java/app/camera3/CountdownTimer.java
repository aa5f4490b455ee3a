/*
 * Android countdown with one-second ticks that runs before a capture. Each tick shows the seconds
 * left. On finish it clears the text, drops the activity's timer reference, turns off the glow
 * countdown and starts the capture.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ui.camera.ShutterGlowView;
import app.album2.AppUtilsKt;

import android.os.CountDownTimer;
import android.widget.TextView;

public final class CountdownTimer extends CountDownTimer {
  public final CameraCaptureActivity activity;

  public CountdownTimer(CameraCaptureActivity activity, long millisInFuture) {
    super(millisInFuture, 1000L);
    this.activity = activity;
  }

  @Override
  public final void onFinish() {
    AppUtilsKt.resetTextView(activity.countdownView);
    activity.countdownTimer = null;
    ShutterGlowView sv = activity.glowView;
    if (sv != null) {
        sv.setCountdownState(false);
    }
    activity.startCapture();
  }

  @Override
  public final void onTick(long millisUntilFinished) {
    // Rounds up; for example, 2001 ms left gives (2001+999)/1000 = 3, so the display never reaches
    // 0 before onFinish.
    long secondsLeft = (millisUntilFinished + 999) / 1000;
    TextView tv = activity.countdownView;
    // Any running animation is stopped and the scale reset, so each new number starts unscaled.
    tv.animate().cancel();
    tv.setScaleX(1f);
    tv.setScaleY(1f);
    tv.setText(String.valueOf(secondsLeft));
  }
}
