package app.analytics;

/** An activity that keeps its own page-view state. */
public interface ActivityLifecycleAware {
}
