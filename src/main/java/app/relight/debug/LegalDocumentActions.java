/*
 * Function0 callbacks for the legal document web activity, picked by action. Action 0 finishes the
 * activity, 1 sets fullscreenState to false, and any other value sets it to true. Each returns
 * Unit.
 */
package app.relight.debug;

import ai.ellalin.lumaq.ui.settings.LumaQLegalDocumentWebActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LegalDocumentActions implements Function0 {
    public final int action;
    public final LumaQLegalDocumentWebActivity activity;

    public LegalDocumentActions(LumaQLegalDocumentWebActivity lumaQLegalDocumentWebActivity, int i) {
        this.action = i;
        this.activity = lumaQLegalDocumentWebActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        LumaQLegalDocumentWebActivity lumaQLegalDocumentWebActivity;
        switch (this.action) {
            case 0:
                lumaQLegalDocumentWebActivity = this.activity;
                break;
            case 1:
                this.activity.fullscreenState.setValue(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                this.activity.fullscreenState.setValue(Boolean.TRUE);
                return Unit.INSTANCE;
        }
        // Only case 0 reaches this point, through its break; the other cases return early.
        lumaQLegalDocumentWebActivity.finish();
        return Unit.INSTANCE;
    }
}
