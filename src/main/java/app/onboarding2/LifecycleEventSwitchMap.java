/*
 * Builds a table from Lifecycle.Event ordinal to a small case number, for switch statements over
 * lifecycle events.
 */
package app.onboarding2;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        // ON_RESUME, ON_PAUSE, ON_STOP and ON_DESTROY get 1 to 4, and every other event stays 0.
        int[] mapping = new int[Lifecycle.Event.values().length];
        // Each catch lets a constant missing from the runtime enum leave its slot at 0 instead of
        // failing class initialization.
        try {
            mapping[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            mapping[Lifecycle.Event.ON_PAUSE.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            mapping[Lifecycle.Event.ON_STOP.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            mapping[Lifecycle.Event.ON_DESTROY.ordinal()] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = mapping;
    }
}
