/*
 * Click listener that holds two callbacks and a final flag. Each click runs onTrue when the flag
 * is true and onFalse otherwise, so an instance always runs the same callback.
 */
package app.camera6;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final PanelActionCallback onTrue;
    public final PanelActionCallback onFalse;

    public ToggleClickListener(boolean z, PanelActionCallback panelActionCallback, PanelActionCallback panelActionCallback2) {
        this.enabled = z;
        this.onTrue = panelActionCallback;
        this.onFalse = panelActionCallback2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.enabled) {
            this.onTrue.invoke();
        } else {
            this.onFalse.invoke();
        }
    }
}
