package app.camera3;

import ai.ellalin.lumaq.CameraCaptureActivity;

import android.view.ViewTreeObserver;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final CameraCaptureActivity activity;

  public LayoutListener(CameraCaptureActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onGlobalLayout() {
    // Keep listening only while a layout is still awaited and the preview is not laid out.
    if (!activity.awaitingLayout || activity.isPreviewLaidOut()) {
      ViewTreeObserver observer = activity.previewContainer.getViewTreeObserver();
      // Removing a listener from a dead observer throws IllegalStateException.
      if (observer.isAlive()) {
        observer.removeOnGlobalLayoutListener(this);
      }
    }
    // Runs on every call, including the one that unregisters.
    activity.refreshLayout();
  }
}
