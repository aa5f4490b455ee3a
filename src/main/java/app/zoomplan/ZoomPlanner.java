package app.zoomplan;

import app.onboarding.AlignmentBackend;
import zoom.SettingsEntry;
import zoom.ZoomRequest;

/**
 * Plans how a zoom request is applied: the lens, crop and route that the zoom decision picks.
 */
public final class ZoomPlanner {
    public static SettingsEntry plan(ZoomRequest request) {
        return AlignmentBackend.Companion.resolveDisplayDecision(request);
    }
}
