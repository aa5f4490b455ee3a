package app.postcard;

import android.view.View;

/**
 * Dispatches one of two CameraModeBar actions, chosen once by kind at construction.
 */
public final class RunnableClickListener implements View.OnClickListener {

    public final int kind;
    public final CameraModeBar owner;
    public RunnableClickListener(CameraModeBar owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    // Kind 0 runs the shoot action; any other kind runs the import action.
    @Override
    public final void onClick(View view) {
        // Unknown kinds fall through to import rather than being rejected.
        switch (kind) {
            case 0: owner.onShoot.invoke();
                return;
            default: owner.onImportRetouch.invoke();
                return;
        }
    }
}
