/*
 * Lookup table from a Lifecycle.Event ordinal to a small case number, used by switch statements
 * over events. ON_START maps to 1, ON_STOP to 2, and every other event keeps the default 0.
 */
package app.relight.debug;

import androidx.lifecycle.Lifecycle;

public abstract class LifecycleEventSwitchMap {
    public static final int[] $SwitchMap$androidx$lifecycle$Lifecycle$Event;

    static {
        int[] map = new int[Lifecycle.Event.values().length];
        try {
            map[Lifecycle.Event.ON_START.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try {
            map[Lifecycle.Event.ON_STOP.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        $SwitchMap$androidx$lifecycle$Lifecycle$Event = map;
    }
}
