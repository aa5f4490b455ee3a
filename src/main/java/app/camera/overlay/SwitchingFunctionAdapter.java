package app.camera.overlay;

import app.camera.session.Cancelable;

/**
 * Dispatches to one of several callbacks, selected by kind; kind 29 is the handle that cancels
 * nothing (Cancelable.DEFAULT_INSTANCE).
 */
public final class SwitchingFunctionAdapter implements Cancelable {

    public final int kind;

    public SwitchingFunctionAdapter(final int kind) {
        this.kind = kind;
    }

    /**
     * Deliberately does nothing, so cancelling has no effect.
     */
    @Override
    public final void cancel() {
    }
}
