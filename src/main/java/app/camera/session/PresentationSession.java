/*
 * Declares a presentation session's operations: attach with a freeze outcome and state, run with a
 * capture context and surface callback returning a Cancelable, generation change and end
 * notifications, and deactivate, release, listener and surface access.
 */
package app.camera.session;

import androidx.core.view.inputmethod.TaggedCallbackAdapter;
import animal.collage.snapshot.CreativeEffectId;
import app.camera3.CameraInteractionHandler;

public interface PresentationSession {

    void attach(FreezeOutcome freezeOutcome, CreativePresentationState presentationState);

    Cancelable run(CreativeCaptureContext creativeCaptureContext, TaggedCallbackAdapter surfaceCallback);

    void deactivate();

    CreativeEffectId getSurface();

    void onGenerationChanged(CreativePresentationState presentationState);

    void onGenerationEnded(CreativePresentationState presentationState);

    void release();

    void setListener(CameraInteractionHandler listener);

}
