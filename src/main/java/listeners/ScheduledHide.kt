package listeners

/** A queued auto-hide; [runnable] is what the next show or rotation removes from the main queue. */
class ScheduledHide(@JvmField val runnable: Runnable)
