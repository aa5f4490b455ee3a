/*
 * Kotlin Function0 bound to one LumaQCampaignActivity; kind is fixed at construction and picks the
 * action each time invoke runs.
 */
package analytics;

import ai.ellalin.lumaq.campaign.LumaQCampaignActivity;

import androidx.compose.runtime.MutableIntState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Campaign screen callback: kind 0 closes the activity, any other kind reloads it.
 */
public final class CampaignCallback implements Function0 {

    public final int kind;
    public final LumaQCampaignActivity activity;

    public CampaignCallback(LumaQCampaignActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                // backPressed is set before finish() so it is already true while the activity is
                // finishing.
                activity.backPressed = true;
                activity.finish();
                return Unit.INSTANCE;
            default:
                LumaQCampaignActivity activity = this.activity;
                // State is reset before loadCounter moves, so anything that recomposes on the new
                // count sees the cleared state.
                activity.resetState();
                MutableIntState state = activity.loadCounter;
                state.setIntValue(state.getIntValue() + 1);
                return Unit.INSTANCE;
        }
    }
}
