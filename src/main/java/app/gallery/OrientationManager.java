/*
 * Turns accelerometer readings into one of four UI orientations (0, 90, 180 or 270 degrees) and
 * pushes changes to the icon rotation helper, the leveler view and the listener. onSensorChanged
 * drops events that arrive within intervalMs of the last handled one. It also skips readings while
 * the device is tilted toward flat, beyond thresholdDeg. Otherwise it computes the in-plane angle
 * and applies boundary tables that depend on currentOrientation. On a change it starts a
 * shortest-path rotation animation on RotateViewHelper, then notifies the leveler and the
 * listener. The leveler also gets the raw angle on every handled event.
 */
package app.gallery;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.ui.camera.LevelerView;

import android.animation.ValueAnimator;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import app.camera.Strings;
import app.camera3.CameraResultHandler;
import app.prefs.SharedPrefsCache;
import app.util.Logger;
import app.util.RotateAnimatorListener;
import app.util.RotateViewHelper;

import com.google.android.material.motion.b_2;

public final class OrientationManager implements SensorEventListener {
    public final Sensor sensor;
    public final SensorManager sensorManager;
    /**
     * Tilt limit in degrees from the "no_rot_z_deg" preference, defaulting to 60.
     */
    public final float thresholdDeg;
    public final LevelerView levelerView;
    /**
     * Not set in this class; it is notified only when it is non-null.
     */
    public CameraResultHandler listener;
    public final RotateViewHelper rotateHelper;
    /**
     * Current UI orientation in degrees, starting at portrait (0).
     */
    public int currentOrientation = 0;
    /**
     * Tracks the skipped state so the skip and resume messages are each logged once per
     * transition.
     */
    public boolean ignoringRotation = false;
    /**
     * Minimum spacing between handled events, from a preference with a default of 100 ms.
     */
    public final long intervalMs = SharedPrefsCache.getLong(100, "ai.lm.cam_view", "accel_event_interval");
    public long lastEventTime = 0;

    public OrientationManager(CameraCaptureActivity activity, RotateViewHelper rotateHelper, LevelerView levelerView) {
        this.thresholdDeg = SharedPrefsCache.getFloat("no_rot_z_deg", 60.0f);
        // "sensor" is Context.SENSOR_SERVICE, and sensor type 1 is Sensor.TYPE_ACCELEROMETER.
        SensorManager sm = (SensorManager) activity.getSystemService("sensor");
        this.sensorManager = sm;
        this.sensor = sm.getDefaultSensor(1);
        this.rotateHelper = rotateHelper;
        this.levelerView = levelerView;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are only logged, at error level, and affect nothing else.
        Logger.error("OrientationManager", "Sensor accuracy changed for " + sensor.getName() + ": " + accuracy);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != 1) {
            return;
        }

        // uptimeMillis is monotonic, so the throttle is not affected by wall-clock changes. With
        // 100 ms, events 40 ms apart are dropped.
        long now = SystemClock.uptimeMillis();
        if (now - lastEventTime < intervalMs) {
            return;
        }

        lastEventTime = now;

        float xv = event.values[0];
        float yv = event.values[1];
        float zv = event.values[2];

        // Angle of gravity out of the screen plane. Lying flat (0, 0, 9.8) gives 90°, and held
        // upright (0, 9.8, 0) gives 0°, so a flat phone exceeds the default 60° and is skipped.
        float zAxisAngleDeg = (float) Math.toDegrees(Math.atan2(zv, Math.sqrt(yv * yv + xv * xv)));
        // The absolute value makes a negative preference act like the same positive limit.
        if (Math.abs(zAxisAngleDeg) > Math.abs(thresholdDeg)) {
            if (!ignoringRotation) {
                Logger.warn("OrientationManager", "onSensorChanged: ignore rotation for z=" + zAxisAngleDeg + " degrees, threshold=" + thresholdDeg);
                ignoringRotation = true;
            }

            // The orientation and the leveler angle are both left unchanged while the device is
            // too flat.
            return;
        }

        if (ignoringRotation) {
            Logger.warn("OrientationManager", "onSensorChanged: resume rotation for z=" + zAxisAngleDeg + " degrees, threshold=" + thresholdDeg);
            ignoringRotation = false;
        }

        // Upright portrait (x 0, y 9.8) gives 0°, and (x 9.8, y 0) gives 90°. A result of −90° is
        // shifted to 270° on the next line.
        float angle = (float) Math.toDegrees(Math.atan2(xv, yv));
        angle = (angle + 360) % 360;

        int newOrientation = currentOrientation;

        // Thresholds depend on the current orientation to avoid flickering near the boundaries.
        switch (currentOrientation) {
            // Angles that fall in no branch keep the current orientation. For example, 45° stays 0
            // when coming from 0 and stays 90 when coming from 90, because leaving 90 for 0 needs
            // below 40°.
            case 0:
                if (angle > 50 && angle < 135) {
                    newOrientation = 90;
                } else if (angle > 225 && angle < 310) {
                    newOrientation = 270;
                } else if (angle > 135 && angle <= 225) {
                    newOrientation = 180;
                }
                break;
            case 90:
                if (angle > 140 && angle < 225) {
                    newOrientation = 180;
                } else if (angle >= 225 && angle <= 315) {
                    newOrientation = 270;
                } else if (angle > 315 || angle < 40) {
                    newOrientation = 0;
                }
                break;
            case 180:
                if (angle > 230 && angle < 315) {
                    newOrientation = 270;
                } else if (angle > 45 && angle < 130) {
                    newOrientation = 90;
                } else if (angle >= 315 || angle <= 45) {
                    newOrientation = 0;
                }
                break;
            // Leaving 270 for 0 needs above 320° or below 45°, while 0 leaves for 270 only below
            // 310°, which gives a 10° dead band.
            case 270:
                if (angle > 320 || angle < 45) {
                    newOrientation = 0;
                } else if (angle > 135 && angle < 220) {
                    newOrientation = 180;
                } else if (angle >= 45 && angle <= 135) {
                    newOrientation = 90;
                }
                break;
        }

        if (newOrientation != currentOrientation) {
            StringBuilder builder = new StringBuilder("Orientation changed: ");
            Strings.appendAll(builder, currentOrientation, " -> ", newOrientation, " (Angle: ");
            Logger.info("OrientationManager", builder.append(angle).append(")").toString());
            currentOrientation = newOrientation;
            float target = newOrientation;
            // The animation duration comes from the "icon_rot_dur" preference, defaulting to 200
            // ms.
            long duration = SharedPrefsCache.getLong(200, "ai.lm.cam_view", "icon_rot_dur");
            RotateViewHelper helper = rotateHelper;
            if (helper != null) {
                Logger.info("RotateViewHelper", "startAnimate: rot=" + target + "; dur=" + duration);
                // Any running rotation is cancelled so that a new animator does not compete with
                // the previous one.
                helper.cancelAnimation();
                if (target < 0.0f) {
                    target = target % 360.0f + 360.0f;
                } else if (target > 360.0f) {
                    target %= 360.0f;
                }
                helper.targetRotation = target;
                // The current rotation is folded into the range 0–360 so it can be compared with
                // the target.
                float current = helper.currentRotation;
                if (current < 0.0f) {
                    current = current % 360.0f + 360.0f;
                } else if (current > 360.0f) {
                    current %= 360.0f;
                }
                helper.sourceRotation = current;
                // Rotate along the shorter way around the circle.
                if (target - current > 180.0f) {
                    // For example, current 0 with target 270 starts at 360, so the animation turns
                    // 90° back instead of 270° forward.
                    helper.sourceRotation = current + 360.0f;
                } else if (current - target > 180.0f) {
                    // For example, current 270 with target 0 starts at −90, so the animation turns
                    // 90° forward to 0.
                    helper.sourceRotation = current - 360.0f;
                }
                Logger.info("RotateViewHelper", "startAnimate: cur=" + helper.currentRotation + "; source=" + helper.sourceRotation + "; target=" + helper.targetRotation);
                helper.animator = ValueAnimator.ofFloat(helper.sourceRotation, helper.targetRotation);
                helper.animator.setDuration(duration);
                helper.animator.addUpdateListener(new b_2(helper, 2));
                helper.animator.addListener(new RotateAnimatorListener(helper));
                helper.animator.start();
            }

            if (levelerView != null) {
                // The leveler and the listener are updated after the animation starts, with the
                // new currentOrientation.
                levelerView.setOrientationState(currentOrientation);
            }
            if (listener != null) {
                listener.applyOrientation(currentOrientation);
            }
        }

        if (levelerView != null) {
            // Runs on every handled event, even when the orientation did not change, so the
            // leveler tracks the angle continuously.
            levelerView.setAngle(angle);
        }
    }
}
