/*
 * Holds the camera interaction handler as a final reference, inside an object typed as the
 * colour-temperature, exposure-index and exposure-interaction listener interfaces.
 */
package app.camera6;

import app.camera3.CameraInteractionHandler;
import app.camera4.ColorTempValueListener;
import app.camera4.ExposureIndexListener;
import app.camera4.ExposureInteractionListener;

public final class ActivityHolder implements ColorTempValueListener, ExposureIndexListener, ExposureInteractionListener {
    public final CameraInteractionHandler owner;

    public ActivityHolder(CameraInteractionHandler interactionHandler) {
        this.owner = interactionHandler;
    }
}
