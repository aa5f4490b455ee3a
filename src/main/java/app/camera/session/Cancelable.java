/*
 * Declares a cancel operation and exposes one shared adapter instance as a constant.
 */
package app.camera.session;

import app.camera.overlay.SwitchingFunctionAdapter;

public interface Cancelable {

    SwitchingFunctionAdapter DEFAULT_INSTANCE = new SwitchingFunctionAdapter(
            29);

    void cancel();

}
