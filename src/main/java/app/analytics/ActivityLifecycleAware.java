package app.analytics;

/** An activity that keeps its own page-view state (PageTracker reads it instead of the class name). */
public interface ActivityLifecycleAware {
}
