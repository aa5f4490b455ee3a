/*
 * Reads and sets the content sensitivity of one view, found by ID in an activity, on devices at
 * API level 35 or higher; the constructor registers the controller on the SensitivityBridge it
 * receives.
 */
package app.sensitivity;

import ai.ellalin.lumaq.diagnostics.SensitivityBridge;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import app.platform.ComposeNodeHelper;

import ui.BaseActivity;

public final class ContentSensitivityController {
    public Activity activity;
    public final SensitivityBridge diagnostics;
    public final int viewId;

    public ContentSensitivityController(int viewId, BaseActivity activity, SensitivityBridge bridge) {
        this.activity = activity;
        this.viewId = viewId;
        this.diagnostics = bridge;
        bridge.sensitivityController = this;
    }

    public final int getContentSensitivity() {
        if (Build.VERSION.SDK_INT >= 35) {
            Activity activity = this.activity;
            int id = this.viewId;
            View view = activity.findViewById(id);
            if (view != null) {
                return view.getContentSensitivity();
            }
            // A missing view throws, and the exception message includes the ID.
            throw new IllegalArgumentException(ComposeNodeHelper.viewIdMessage(id, "FlutterView with ID ", "not found"));
        }
        // Below API 35 the fixed value 2 is returned without looking up the view.
        return 2;
    }

    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < 35) {
            // Callers must check support first, because this throws instead of doing nothing on
            // older devices.
            throw new IllegalStateException("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
        }
        Activity activity = this.activity;
        int id = this.viewId;
        View view = activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException(ComposeNodeHelper.viewIdMessage(id, "FlutterView with ID ", "not found"));
        }
        // Skipping an unchanged value avoids a needless invalidate and redraw.
        if (view.getContentSensitivity() == sensitivity) {
            return;
        }
        view.setContentSensitivity(sensitivity);
        view.invalidate();
    }
}
