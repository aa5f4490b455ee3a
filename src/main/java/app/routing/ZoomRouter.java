package app.routing;

import app.onboarding.AlignmentBackend;
import zoom.SettingsEntry;
import zoom.ZoomRequest;

/**
 * Picks the camera a zoom request is routed to: the decision's lens record.
 */
public final class ZoomRouter {
    public static SettingsEntry resolve(ZoomRequest request) {
        return AlignmentBackend.Companion.resolveDisplayDecision(request);
    }
}
