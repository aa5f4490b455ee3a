/*
 * Spring state for overscroll motion: integrate advances position and velocity toward a settled
 * position over a time step, and clampToBounds limits velocity by the distance left to each end of
 * the scroll range.
 */
package app.gesture;

import kotlin.ranges.RangesKt;

public final class OverscrollSpring {
    public float position;
    public float velocity;

    public OverscrollSpring(float initialPosition) {
        position = initialPosition;
        velocity = 0.0f;
    }

    /**
     * Closed-form critically damped step with stiffness as angular frequency w, relative to
     * settledPosition: x becomes (x0 + (v0 + w*x0)*t)*e^(-w*t), v becomes (v0 - w*(v0 +
     * w*x0)*t)*e^(-w*t). A non-positive step changes nothing.
     */
    public final void integrate(float settledPosition, float stiffness, float deltaSeconds) {
        if (deltaSeconds <= 0.0f) {
            return;
        }
        float displacement = position - settledPosition;
        float springForce = (stiffness * displacement) + velocity;
        float decay = (float) Math.exp(-stiffness * deltaSeconds);
        position = (deltaSeconds * springForce) + displacement;
        position *= decay;
        position += settledPosition;
        velocity = velocity - (stiffness * springForce * deltaSeconds);
        velocity *= decay;
    }

    public final void clampToBounds(float maxScroll, float overshootCap) {
        float minVelocity = -Math.max(0.0f, position - 0.0f) * overshootCap;
        float maxVelocity = Math.max(0.0f, maxScroll - position) * overshootCap;
        velocity = RangesKt.coerceIn(velocity, minVelocity, maxVelocity);
    }
}
