/*
 * Runnable that makes the legal document web activity apply its system bar setup again. Both
 * switch branches pick the same activity, so every action value ends in one applySystemBars call.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity;

public final class LegalDocumentReloadAction implements Runnable {
    public final int action;
    public final LumaQLegalDocumentWebActivity activity;

    public LegalDocumentReloadAction(LumaQLegalDocumentWebActivity lumaQLegalDocumentWebActivity, int i) {
        this.action = i;
        this.activity = lumaQLegalDocumentWebActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LumaQLegalDocumentWebActivity lumaQLegalDocumentWebActivity;
        switch (this.action) {
            case 0:
                lumaQLegalDocumentWebActivity = this.activity;
                break;
            default:
                lumaQLegalDocumentWebActivity = this.activity;
                break;
        }
        lumaQLegalDocumentWebActivity.applySystemBars();
    }
}
