package app.ui.common;

import androidx.lifecycle.Lifecycle;

/** Maps lifecycle events to the case numbers used when switching on them. */
public abstract class LifecycleEventMap {
    public static final int[] LIFECYCLE_EVENT_SWITCH;

    static {
        // Indexed by ordinal. Events other than ON_RESUME and ON_DESTROY stay 0, as does any
        // constant missing at run time.
        int[] cases = new int[Lifecycle.Event.values().length];
        try {
            cases[Lifecycle.Event.ON_RESUME.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[Lifecycle.Event.ON_DESTROY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        LIFECYCLE_EVENT_SWITCH = cases;
    }
}
