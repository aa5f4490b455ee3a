/*
 * Handles the back button on the camera screen by closing the innermost open layer first: the mode
 * sheet's expanded preview, then its mode overlay, then the more panel, then a popup on panel 1.
 * With nothing open on panel 1 it steps aside so the dispatcher runs the next handler. On any
 * other panel it returns to panel 1, logging colour and exposure panel closes.
 */
package app.camera6;

import ai.ellalin.lumaq.CameraCaptureActivity;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsTracker;
import app.camera3.CameraInteractionHandler;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

public final class BackPressCallback extends OnBackPressedCallback {
    public final OnBackPressedDispatcher dispatcher;
    public final CameraInteractionHandler owner;

    public BackPressCallback(CameraInteractionHandler interactionHandler, OnBackPressedDispatcher onBackPressedDispatcher) {
        // Passing true enables the callback from construction, so it intercepts back presses as
        // soon as it is registered.
        super(true);
        this.owner = interactionHandler;
        this.dispatcher = onBackPressedDispatcher;
    }

    @Override // androidx.activity.OnBackPressedCallback
    public final void handleOnBackPressed() {
        CameraCaptureActivity activity = this.owner.activity;
        CameraModeSheetController cameraModeSheetController = activity.modeSheetController;
        if (cameraModeSheetController != null) {
            if (cameraModeSheetController.expandedPreviewContainer != null) {
                cameraModeSheetController.removePreviewContainer();
                return;
            } else if (cameraModeSheetController.overlayLayer != null) {
                cameraModeSheetController.dismissModeOverlay();
                return;
            }
        }
        // Any more-panel state other than HIDDEN counts as open, so a partly open panel is also
        // collapsed first.
        if (((PanelState) activity.morePanelController.stateHolder.b_4) != PanelState.HIDDEN) {
            AnalyticsTracker.track(AnalyticsEvent.MORE_PANEL_CLOSE_CLICK);
            activity.morePanelController.collapsePanel();
            return;
        }
        int i = activity.activePanel;
        if (i == 1) {
            if (activity.activePopup != null) {
                activity.dismissPopup(true);
                return;
            }
            // Disabling itself makes the dispatcher skip this callback and reach the next enabled
            // one or the default back action. The finally block re-enables it even if that throws,
            // so later presses are intercepted again.
            setEnabled(false);
            try {
                this.dispatcher.onBackPressed();
            } finally {
                setEnabled(true);
            }
        } else if (i != 2) {
            if (i == 4) {
                AnalyticsTracker.track(AnalyticsEvent.EXPOSURE_PANEL_CLOSE_CLICK);
            }
            activity.showPanel(1);
        } else {
            AnalyticsTracker.trackWithProperties(AnalyticsEvent.COLOR_PANEL_CLOSE_CLICK, activity.colorPanelAnalyticsProperties());
            activity.showPanel(1);
        }
    }
}
