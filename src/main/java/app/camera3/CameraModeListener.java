/*
 * Passes panel sheet state changes and camera mode option changes on to the capture activity. Each
 * sheet change reapplies the stored output aspect ratio and resets capture state. When an expanded
 * panel shows the carousel, the swipe hint is shown with a carousel task; otherwise the panel is
 * marked idle. A mode change resets the point of interest, stores the new options and reapplies
 * the mode's definition, ratio and state.
 */
package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;
import ai.ellalin.lumaq.diagnostics.TaggedRunnable;
import app.camera.SwipeHintController;
import app.camera6.CameraModeRuntimeState;
import app.camera6.ImageValidator;
import app.camera6.PanelState2;
import app.lumaq.support.LumaUtils;

import java.util.Objects;

public final class CameraModeListener {
  public final CameraCaptureActivity activity;

  public final void onSheetStateChanged(PanelState2 state) {
      ImageValidator carousel = activity.carousel;
      String targetRatio = LumaUtils.getOutputAspectRatio();
      // UI changes for the ratio are applied only while the sheet is presenting or dismissing.
      boolean applyUi = state == PanelState2.PRESENTING || state == PanelState2.DISMISSING;
      activity.applyOutputAspectRatio(targetRatio, applyUi);
      activity.resetCaptureState();
      if (state != PanelState2.COLLAPSED) {
          activity.onPanelOpened();
      }
      SwipeHintController swipeHintCtrl = activity.swipeHintController;
      // The hint needs a controller, a resumed activity, an expanded sheet and a visible carousel;
      // the early return skips onPanelIdle in that case.
      if (swipeHintCtrl != null && activity.resumed && state == PanelState2.EXPANDED && carousel.isShowing()) {
          Objects.requireNonNull(carousel);
          swipeHintCtrl.show(new TaggedRunnable(carousel, 17));
          return;
      }
      activity.onPanelIdle();
  }

  public final void onModeOptionsChanged(CameraModeRuntimeState options) {
      activity.trackEvent("camera_mode_options_changed");
      activity.cameraController.resetPointOfInterest(5);
      activity.cameraModeState = options;
      activity.applyModeDefinition(options, true, false);
      CameraCaptureActivity.applyCameraModeRatio(activity, options.getOutputRatio().getRatio());
      activity.applyCameraModeState(options);
  }

  public CameraModeListener(CameraCaptureActivity activity) {
      this.activity = activity;
  }
}
