package app.camera.session;

import androidx.core.view.inputmethod.a_2;
import animal.collage.snapshot.CreativeEffectId;
import app.camera.overlay.SwitchingFunctionAdapter;
import app.camera3.CameraInteractionHandler;

/**
 * Generation changes and ends are reported with a CreativePresentationState, which compares by
 * generation alone.
 */
public interface PresentationSession {

    void attach(FreezeOutcome freezeOutcome, CreativePresentationState presentationState);

    SwitchingFunctionAdapter createRequest(CreativeCaptureContext creativeCaptureContext, a_2 surfaceCallback);

    void deactivate();

    CreativeEffectId getSurface();

    void onGenerationChanged(CreativePresentationState presentationState);

    void onGenerationEnded(CreativePresentationState presentationState);

    void release();

    void setListener(CameraInteractionHandler listener);

}
